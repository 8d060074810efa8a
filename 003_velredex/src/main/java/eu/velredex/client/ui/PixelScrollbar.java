/*
 * Draws a vertical scrollbar and turns clicks and drags into a new first-visible index, passed to
 * the callback. The owner supplies position, size, counts and the current index through configure.
 * A press on the thumb starts dragging, drag then moves the index, and release ends it. The track
 * is 6 px wide, but pointer input is accepted from 3 px left of x to 9 px right of it.
 */
package eu.velredex.client.ui;

import java.util.function.IntConsumer;

import net.minecraft.class_332;

/** Visible, draggable scrollbar that reports index changes to a callback. */
public final class PixelScrollbar {
    private int x, y, height, total, visible, index;
    /**
     * The distance from the thumb top to the pointer at press time, which keeps the thumb under
     * the same spot while dragging.
     */
    private double grab;
    private boolean dragging;
    private IntConsumer changed = i -> {};

    /**
     * Replaces the index and the callback without firing changed; only click and drag report
     * changes.
     */
    public void configure(int x, int y, int height, int total, int visible, int index, IntConsumer changed) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.total = total;
        this.visible = visible;
        this.index = index;
        this.changed = changed;
    }

    public int maximum() {
        return Math.max(0, total - visible);
    }

    private int thumb() {
        // The thumb is proportional, but at least 16 px. With height 100 and visible 10, a total
        // of 40 gives 25, and a total of 1000 gives 1, raised to 16.
        return total <= visible ? height : Math.max(16, height * visible / total);
    }

    private int top() {
        // Linear in the index. With height 100, thumb 25 and maximum 30, index 15 gives y + 37,
        // since 75*15/30 = 37.5 is truncated.
        return y + (maximum() == 0 ? 0 : (height - thumb()) * index / maximum());
    }

    public void render(class_332 g, int mx, int my) {
        // Nothing is drawn for an empty track or an empty list. When everything fits, the thumb
        // fills the track and is drawn disabled.
        if (height <= 0 || total <= 0) return;
        draw(g, x, y, height, top(), thumb(), maximum() == 0,
                dragging || (mx >= x - 3 && mx < x + 9 && my >= top() && my < top() + thumb()));
    }

    public static void draw(class_332 g, int x, int y, int height, int top,
            int thumb, boolean disabled, boolean hovered) {
        PixelStyle.box(g, x, y, 6, height, 0x66202122, PixelStyle.LINE);
        // A disabled thumb is grey. A highlighted thumb is light grey under the classic theme and
        // gold otherwise.
        int color = disabled ? 0xFF555659 : hovered
                ? (UiTheme.classic() ? 0xFFE0E0E0 : PixelStyle.GOLD) : 0xFFB4B4B4;
        if (UiTheme.classic()) UiTheme.bevel(g, x, top, 6, thumb, color, 0xFFE0E0E0, 0xFF666666, PixelStyle.LINE);
        else g.method_25294(x + 1, top + 1, x + 5, top + thumb - 1, color);
    }

    public boolean click(double mx, double my, int button) {
        // Ignores every button but 0, lists that need no scrolling, and presses outside the
        // widened track; returning true marks the click as consumed.
        if (button != 0 || maximum() == 0 || mx < x - 3 || mx >= x + 9 || my < y || my >= y + height) return false;
        if (my >= top() && my < top() + thumb()) {
            grab = my - top();
            dragging = true;
        } else set(index + (my < top() ? -visible : visible));
        return true;
    }

    public boolean drag(double my) {
        if (!dragging) return false;
        set((int) Math.round((my - y - grab) / Math.max(1, height - thumb()) * maximum()));
        return true;
    }

    private void set(int value) {
        // Clamps to 0..maximum, so paging past either end stops there.
        int next = Math.max(0, Math.min(maximum(), value));
        // The callback fires only when the index actually changes, so repeated drags to the same
        // row do not repeat it.
        if (next != index) {
            index = next;
            changed.accept(next);
        }
    }

    public void release() {
        dragging = false;
    }
}
