package eu.velredex.client.hud;

/** Minecraft yaw conversion and shortest-path compass geometry. */
public final class CompassHeading {
    private static final String[] LABELS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** 0 is north, 90 east, 180 south and 270 west. */
    public static double degrees(double yaw) {
        // Java % keeps the dividend's sign, so the second pass maps negatives into [0, 360); yaw
        // -190 gives 350.
        return ((yaw + 180) % 360 + 360) % 360;
    }

    /** Signed shortest rotation from the current heading to target. */
    public static double delta(double target, double heading) {
        // Result lies in [-180, 180); target 10 with heading 350 gives +20, not -340.
        return ((target - heading + 540) % 360 + 360) % 360 - 180;
    }

    public static String label(double heading) {
        // Each label owns a 45° sector centred on it, so 337.5 wraps to index 8 and back to N.
        return LABELS[Math.floorMod((int) Math.floor((heading + 22.5) / 45), 8)];
    }

    private CompassHeading() {}
}
