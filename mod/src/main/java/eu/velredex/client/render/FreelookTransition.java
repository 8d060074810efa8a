package eu.velredex.client.render;

/** Fades of the freelook camera transition: the own player's details and the first-person hands. */
public final class FreelookTransition {
    /** Below this camera distance the own model is hidden, and so are its details. */
    private static final double HIDDEN = 0.35;
    /**
     * 250 ms in nanoseconds.
     */
    private static final long HAND_RETURN = 250_000_000L;
    /**
     * The starting drop, eased back to 0 by a cubic curve: at half time it is 0.6 * 0.125 = 0.075.
     */
    private static final float HAND_DROP = 0.6f;

    /**
     * Opacity of the own shadow and hitboxes: 1 unless freelook started in first person; there it fades in as the
     * camera moves out and, on the way back, fades from its value at release to 0 where the model disappears.
     */
    public static float detailsOpacity(boolean fromFirstPerson, boolean returning, double distance, double returnDistance) {
        if (!fromFirstPerson) return 1f;
        double d = clamp(distance), out = fade(d);
        if (!returning) return (float) out;
        // released is never below d, so the ratio stays within 0..1 and the fade reaches 0 exactly
        // at HIDDEN.
        double released = Math.max(clamp(returnDistance), d);
        return released <= HIDDEN ? 0f : (float) (fade(released) * clamp((d - HIDDEN) / (released - HIDDEN)));
    }

    /** How far the hands sit below their place after the camera came back to first person; they rise back in 250 ms. */
    public static float handDrop(long returnStartNanos, long nowNanos) {
        // 0 means no return is in progress.
        if (returnStartNanos == 0L) return 0f;
        double t = clamp((nowNanos - returnStartNanos) / (double) HAND_RETURN);
        return t >= 1 ? 0f : (float) (HAND_DROP * Math.pow(1 - t, 3));
    }

    /**
     * Smoothstep from HIDDEN to 1: a distance of 0.675 gives t = 0.5 and an opacity of 0.5.
     */
    private static double fade(double distance) { double t = clamp((distance - HIDDEN) / (1 - HIDDEN)); return t * t * (3 - 2 * t); }
    private static double clamp(double n) { return n > 0 ? Math.min(1, n) : 0; }
    private FreelookTransition() {}
}
