package eu.velredex.client.chat;

/** Geometry of the three square tool buttons beside the chat input, used for drawing and hit testing. */
public record ChatToolBounds(int left, int top, int size, int right, int inputRight) {
    public static ChatToolBounds fit(int inputX, int inputY, int inputHeight, int width, int height) {
        // The tool row starts 2 px above the input but never above the screen.
        int top = Math.max(0, inputY - 2);
        // The bottom stays at least 2 px above the screen's lower edge.
        return background(inputX, top, Math.min(height - 2, top + inputHeight), width);
    }

    /** Places the three buttons at the right edge, sized to the background height. */
    public static ChatToolBounds background(int inputX, int top, int bottom, int width) {
        int size = Math.max(1, bottom - top);
        int right = width - 2;
        // Three buttons with 1 px gaps take size * 3 + 2. For example, size 12 at width 320 gives
        // left 280 and buttons at 280, 293 and 306, ending at 318.
        int left = right - size * 3 - 2;
        // The input stops 3 px before the tools, but never left of its own start.
        return new ChatToolBounds(left, top, size, right, Math.max(inputX, left - 3));
    }

    public int x(int index) { return left + index * (size + 1); }

    public int index(double x, double y) {
        // Returns -1 outside the row, including in the 1 px gaps between buttons.
        if (y < top || y >= top + size) return -1;
        for (int i = 0; i < 3; i++) if (x >= x(i) && x < x(i) + size) return i;
        return -1;
    }
}
