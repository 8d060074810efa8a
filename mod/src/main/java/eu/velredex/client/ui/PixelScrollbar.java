/*
 * Vertical scrollbar whose position index belongs to the caller: configure passes the current
 * state, and every change made by clicking or dragging is reported through the callback. The
 * caller routes mouse press, drag and release into click, drag and release.
 */
package eu.velredex.client.ui;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Scrollbar with pointer drag support. */
public final class PixelScrollbar {
    private int x;
    private int y;
    private int height;
    private int total;
    private int visible;
    private int index;
    private double grab;
    private boolean dragging;
    /**
     * No-op default, so set cannot hit a null callback before configure runs.
     */
    private IntConsumer changed = ignored -> {};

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

    /**
     * Thumb length is proportional to the visible share, at least 16. With height 100 and 10 of 50
     * visible it is 20, and with 10 of 1000 it is 16.
     */
    private int thumb() {
        if (total <= visible) {
            return height;
        }
        return Math.max(16, height * visible / total);
    }

    /**
     * Maps index 0..maximum onto the free track length. Height 100, thumb 20, maximum 40 and index
     * 20 give y + 40.
     */
    private int top() {
        return y + (maximum() == 0 ? 0 : (height - thumb()) * index / maximum());
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (height <= 0 || total <= 0) {
            return;
        }
        int top = top(), thumb = thumb();
        // The hover zone spans x - 3 to x + 9, wider than the 6-pixel track, and dragging keeps
        // the thumb highlighted.
        draw(graphics, x, y, height, top, thumb, maximum() == 0, dragging || mouseX >= x - 3 && mouseX < x + 9 && mouseY >= top && mouseY < top + thumb);
    }

    public static void draw(GuiGraphicsExtractor graphics, int x, int y, int height, int top, int thumb, boolean disabled, boolean active) {
        PixelStyle.box(graphics, x, y, 6, height, 0x66202122, PixelStyle.LINE);
        int color = disabled ? 0xFF555659 : active ? UiTheme.classic() ? 0xFFE0E0E0 : PixelStyle.GOLD : 0xFFB4B4B4;
        if (UiTheme.classic()) {
            UiTheme.bevel(graphics, x, top, 6, thumb, color, 0xFFE0E0E0, 0xFF666666, PixelStyle.LINE);
        } else {
            graphics.fill(x + 1, top + 1, x + 5, top + thumb - 1, color);
        }
    }

    public boolean click(double mouseX, double mouseY, int button) {
        if (button != 0 || maximum() == 0 || mouseX < x - 3 || mouseX >= x + 9 || mouseY < y || mouseY >= y + height) {
            return false;
        }
        // A press on the thumb starts a drag and keeps the grab offset. A press elsewhere on the
        // track pages one visible span toward the click.
        if (mouseY >= top() && mouseY < top() + thumb()) {
            grab = mouseY - top();
            dragging = true;
        } else {
            set(index + (mouseY < top() ? -visible : visible));
        }
        return true;
    }

    public boolean drag(double mouseY) {
        if (!dragging) {
            return false;
        }
        set((int) Math.round((mouseY - y - grab) / Math.max(1, height - thumb()) * maximum()));
        return true;
    }

    /**
     * Clamps to 0..maximum and notifies only when the index actually changes.
     */
    private void set(int value) {
        int next = Math.max(0, Math.min(maximum(), value));
        if (next != index) {
            index = next;
            changed.accept(next);
        }
    }

    public void release() {
        dragging = false;
    }
}
