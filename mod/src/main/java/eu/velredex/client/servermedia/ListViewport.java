/*
 * Computes the clipped list rectangle and the scissor and hit tests that use it.
 */
package eu.velredex.client.servermedia;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Clipping rectangle for scrollable Play rows, kept inside the screen. */
public record ListViewport(int left, int top, int right, int bottom) {
    public static final int INSET = 4;

    /**
     * Insets the rectangle by INSET on every side and clamps it to the screen, so right and bottom
     * never fall before left and top; a width of 8 or less collapses to zero width.
     */
    public static ListViewport inside(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        int l = Math.clamp(x + INSET, 0, Math.max(0, screenWidth));
        int t = Math.clamp(y + INSET, 0, Math.max(0, screenHeight));
        int r = Math.clamp(x + Math.max(INSET, width - INSET), l, Math.max(l, screenWidth));
        int b = Math.clamp(y + Math.max(INSET, height - INSET), t, Math.max(t, screenHeight));
        return new ListViewport(l, t, r, b);
    }

    public int height() {
        return bottom - top;
    }

    public boolean contains(double x, double y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    public void clip(GuiGraphicsExtractor g) {
        g.enableScissor(left, top, right, bottom);
    }

    public static int contentHeight(int rows) {
        // Rows are 48 pixels tall on a 52-pixel pitch, so the trailing gap is dropped: 3 rows give
        // 152.
        return Math.max(0, rows * 52 - 4);
    }
}
