/*
 * Draws server list rows as bevelled cards 48 px high with image media, an outline for the
 * selected or hovered state, and labels for the name, the player count and up to two lines of the
 * message of the day. selected finds the server list among the current screen's children and
 * compares its selection with the given entry. labels keeps wrapped message lines in a
 * ServerMotdLayout passed by the caller, so the text is not wrapped again each frame unless it
 * changes.
 */
package eu.velredex.client.servermedia;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ServerRows {
    public static final int CARD_HEIGHT = 48;
    /**
     * A row is 4 px taller than its card, leaving a gap between cards.
     */
    public static final int ROW_HEIGHT = 52;
    public static final int CONTENT_INSET = 2;

    public static boolean enabled() { return MenuEffects.fancy("server_list"); }

    /**
     * Uses only the first ServerSelectionList among the screen's children. Returns false with no
     * screen open or no list present.
     */
    public static boolean selected(Object entry) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return false;
        for (GuiEventListener child : screen.children())
            if (child instanceof ServerSelectionList list) return list.getSelected() == entry;
        return false;
    }

    public static void backdrop(
            GuiGraphicsExtractor g, int width, int top, int bottom
    ) {
        // Centred horizontally. Math.max keeps the height at least 1 when bottom is not below top.
        int x = (g.guiWidth() - width) / 2;
        UiTheme.bevel(g, x, top, width, Math.max(1, bottom - top),
                PixelStyle.PANEL, 0xff66686a, 0xff121314, PixelStyle.LINE);
    }

    public static void frame(
            GuiGraphicsExtractor g, String address, int x, int y,
            int w, boolean selected, boolean hovered
    ) {
        UiTheme.bevel(g, x, y, w, CARD_HEIGHT, PixelStyle.SURFACE,
                0xff858789, 0xff161718, PixelStyle.LINE);
        // Media is inset by CONTENT_INSET on each side, so a 300 px card gets a 296x44 area.
        ServerMediaDraw.row(g, address, x + CONTENT_INSET, y + CONTENT_INSET,
                w - CONTENT_INSET * 2, CARD_HEIGHT - CONTENT_INSET * 2);
    }

    public static void outline(
            GuiGraphicsExtractor g, int x, int y, int w,
            boolean selected, boolean hovered
    ) {
        // Selection takes priority over hover. The hover colour depends on the dark theme.
        int edge = selected ? 0xff7505ed : hovered
                ? (UiTheme.dark() ? 0xff777777 : 0xff999999) : PixelStyle.LINE;
        // Top and bottom span the full width. The side strips skip the corner pixels already
        // drawn.
        g.fill(x, y, x + w, y + 1, edge);
        g.fill(x, y + CARD_HEIGHT - 1, x + w, y + CARD_HEIGHT, edge);
        g.fill(x, y + 1, x + 1, y + CARD_HEIGHT - 1, edge);
        g.fill(x + w - 1, y + 1, x + w, y + CARD_HEIGHT - 1, edge);
    }

    public static void labels(
            GuiGraphicsExtractor g, String name, String count, Component motd,
            int x, int y, int w, int rightInset, ServerMotdLayout layout
    ) {
        Font font = Minecraft.getInstance().font;
        // Name width leaves room for the count and the right inset, but is never under 25 px. For
        // example, w=300 with a 30 px count and no inset gives 228 px.
        int cw = font.width(count);
        g.text(font, TextCache.trim(font, name,
                        Math.max(25, w - 42 - cw - rightInset)),
                x + 35, y + CONTENT_INSET + 1, PixelStyle.WHITE, true);
        g.text(font, count, x + w - cw - rightInset,
                y + CONTENT_INSET + 1, PixelStyle.MUTED, true);
        // Wraps the message to w-34 but draws only the first two lines, 9 px apart below the name.
        List<FormattedCharSequence> lines = layout.split(font, motd, w - 34);
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            g.text(font, lines.get(i), x + 35,
                    y + CONTENT_INSET + 12 + i * 9, 0xff808080, true);
    }

    private ServerRows() {}
}
