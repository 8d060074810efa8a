package eu.velredex.client.ui;

/** Timing and eased reveal curve for the loading surface. */
public final class LoadingAnimation {
    private static final long DELAY_MILLIS = 100L;
    private static final float REVEAL_MILLIS = 400f;

    /** Returns the eased reveal progress (0 to 1) for the supplied elapsed animation time in milliseconds. */
    public static float reveal(long elapsedMillis, boolean animations) {
        if (elapsedMillis < 0L) return 0f;
        if (!animations) return 1f;
        // Waits 100 ms, then eases over 400 ms with smoothstep. At 300 ms elapsed, t is 0.5 and
        // the result is 0.5.
        float t = Math.max(0f, Math.min(1f, (elapsedMillis - DELAY_MILLIS) / REVEAL_MILLIS));
        return t * t * (3f - 2f * t);
    }

    /** Returns whether the animation has completed; without animations it is finished immediately. */
    public static boolean finished(long elapsedMillis, boolean animations) {
        // 520 ms is 20 ms past the end of the reveal, which finishes at 500 ms.
        return elapsedMillis >= (animations ? 520L : 0L);
    }

    private LoadingAnimation() {}
}
