package eu.velredex.client.ui;

/** Logical canvas for modal content scaled to fit the viewport. */
public record ModalMetrics(float scale, int width, int height, int left, int top) {
    public static final int WIDTH = 600;
    public static final int HEIGHT = 340;

    public static ModalMetrics of(int viewportWidth, int viewportHeight) {
        return of(viewportWidth, viewportHeight, WIDTH, HEIGHT);
    }

    /** Fits the panel with an 8 pixel margin per side, never scaling above 0.75. */
    public static ModalMetrics of(int viewportWidth, int viewportHeight, int panelWidth, int panelHeight) {
        // Example: 320x240 gives min(304/600, 224/340) = 0.507, a 632x474 logical canvas, and left
        // 16, top 67. At 800x450 the scale is capped at 0.75.
        float scale = Math.min(0.75F, Math.min((viewportWidth - 16.0F) / panelWidth,
                (viewportHeight - 16.0F) / panelHeight));
        // The floor keeps the scale positive, so the divisions below never divide by zero or a
        // negative on tiny viewports.
        scale = Math.max(0.05F, scale);
        int logicalWidth = Math.round(viewportWidth / scale);
        int logicalHeight = Math.round(viewportHeight / scale);
        return new ModalMetrics(scale, logicalWidth, logicalHeight,
                (logicalWidth - panelWidth) / 2, (logicalHeight - panelHeight) / 2);
    }
}
