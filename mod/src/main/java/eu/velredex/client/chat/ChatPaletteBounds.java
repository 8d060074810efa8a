/*
 * Places a palette box just above and right-aligned to the chat tool bar, then lays out a
 * three-tab header and a cell grid whose cell count and column count depend on mode. tabAt and
 * cellAt turn mouse positions into indices, or -1 when nothing is hit.
 */
package eu.velredex.client.chat;

/** Palette placement and hit testing above the chat tool bar. */
public record ChatPaletteBounds(int left, int top, int width, int height, int mode) {
    public record Cell(int x, int y, int width, int height) { public boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; } }

    public static ChatPaletteBounds fit(ChatToolBounds tools, int mode) {
        // Width stays between 80 and 184 and ends at tools.right().
        int w = Math.min(184, Math.max(80, tools.right() - 4));
        int h = mode == 0 ? 112 : mode == 1 ? 96 : 126;
        // Height shrinks to fit above the tool bar, down to 44, and the top never goes above 2.
        h = Math.min(h, Math.max(44, tools.top() - 6));
        return new ChatPaletteBounds(tools.right() - w, Math.max(2, tools.top() - h - 3), w, h, mode);
    }
    public Cell tab(int index) { int w = (width - 12) / 3; return new Cell(left + 6 + index * w, top + 20, w - 1, 16); }
    public int tabAt(double mx, double my) { for (int i = 0; i < 3; i++) if (tab(i).contains(mx, my)) return i; return -1; }

    public int count() { return mode == 0 ? 20 : mode == 1 ? 24 : 22; }

    public Cell cell(int i) {
        int cols = mode == 0 ? 4 : 8, w = (width - 12) / cols, row = i / cols, col = i % cols;
        int y = top + 42 + row * 13;
        if (mode == 2) {
            y = top + 52 + row * 15;
            // In mode 2, cells 16 and up sit on their own row at top + 96; for example, i = 18
            // gives column 2.
            if (i >= 16) { col = i - 16; row = 0; y = top + 96; }
        }
        return new Cell(left + 6 + col * w, y, w - 1, mode == 2 ? 14 : 12);
    }

    public int cellAt(double mx, double my) {
        // Cells that extend past the bottom edge of the palette are never hit.
        for (int i = 0; i < count(); i++) { Cell c = cell(i); if (c.y() + c.height() <= top + height - 3 && c.contains(mx, my)) return i; }
        return -1;
    }

    public boolean contains(double mx, double my) { return mx >= left && mx < left + width && my >= top && my < top + height; }
}
