/*
 * Shared colours and two helpers for chat popups. panel fills the whole rectangle with BORDER and
 * then an area inset by one pixel with BACKGROUND, leaving a one-pixel frame. cell fills HOVER
 * only when hovered and otherwise draws nothing.
 */
package eu.velredex.client.chat;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Colors and drawing helpers for Pixo chat popovers. */
public final class ChatPopup {

    public static final int BACKGROUND = 0xef201a29;
    public static final int BORDER = 0xff4b365f;
    public static final int HOVER = 0x906b3c96;
    public static final int TEXT = 0xfff8f3ff;
    public static final int MUTED = 0xffbbaacc;
    public static final int ACCENT = 0xffb980f4;

    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, BACKGROUND);
    }

    public static void cell(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover) {
        if (hover) g.fill(x, y, x + w, y + h, HOVER);
    }

    private ChatPopup() {
    }
}
