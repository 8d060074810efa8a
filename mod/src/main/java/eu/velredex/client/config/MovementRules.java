package eu.velredex.client.config;

/** Camera and flight rules of the Zoom and Fly Speed modules. */
public final class MovementRules {
    /** Mouse sensitivity factor: while zooming, optionally divided by the magnification, times the zoom camera speed. */
    public static double zoomSensitivity(boolean zooming, boolean reduce, double zoomFactor, double turnSpeed) {
        if (!zooming) return 1.0;
        // A factor of 4 gives 0.25. NaN or a factor of 1 or less gives no reduction.
        double reduced = reduce && zoomFactor > 1 && Double.isFinite(zoomFactor) ? 1.0 / zoomFactor : 1.0;
        // Camera speed is clamped to 0.1..4, so factor 4 with speed 2 gives 0.5.
        return reduced * (Double.isFinite(turnSpeed) ? Math.max(0.1, Math.min(4.0, turnSpeed)) : 1.0);
    }

    /** Only sprint flight of a player allowed to fly is boosted; normal flight keeps its speed. */
    public static float flightMultiplier(boolean enabled, boolean creative, boolean mayfly, boolean flying, boolean sprinting, double multiplier) {
        if (!enabled || !flying || !sprinting || !(creative || mayfly) || !Double.isFinite(multiplier)) return 1f;
        // Clamped to 1..10, so the boost never slows flight.
        return (float) Math.max(1.0, Math.min(10.0, multiplier));
    }
    private MovementRules() {}
}
