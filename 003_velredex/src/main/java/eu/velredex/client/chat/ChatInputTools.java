/*
 * Adds three tool buttons, Emoji, Symbols and Colors, beside a chat text field, plus a popup
 * palette whose cells insert text into that field. Layout comes from ChatToolBounds and
 * ChatPaletteBounds. The field is narrowed to end at the tool strip and refit when its background
 * moves. mode holds the open palette or -1, and shownMode keeps the last open one so the panel can
 * still be drawn while it fades out. click toggles buttons, switches tabs, inserts cell values and
 * closes the panel on outside clicks; render draws buttons, tooltips and the animated panel.
 */
package eu.velredex.client.chat;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiSounds;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public final class ChatInputTools {

    /**
     * Mode 1 picks this list, and click inserts the entry at the clicked cell index.
     */
    private static final String[] SYMBOLS = {
            "\u2665", "\u2605", "\u2606", "\u2713", "\u2715", "\u2192", "\u2190", "\u2191", "\u2193",
            "\u2726", "\u25c6", "\u25cf", "\u25cb", "\u25a0", "\u25a1", "\u266a", "\u266b", "\u2691",
            "\u2694", "\u2600", "\u2601", "\u2602", "\u2603", "\u221e"
    };
    /**
     * Mode 0 picks this list; some entries are multi-character text rather than single symbols.
     */
    private static final String[] EMOJI = {
            "\u263a", "\u263b", "\u2639", "\u2661", "\u2665", "\u2600", "\u2615", "\u266b", "\u273f",
            "\u2740", "\u270c", "\u262e", "\u262f", "\u26a1", "\u2744", "\u2618", "(\uff3e\u25bd\uff3e)",
            "(\u2022\u203f\u2022)", "\u00af\\_(\u30c4)_/\u00af", "(\u256f\u00b0\u25a1\u00b0)\u256f"
    };
    // Color and formatting code characters; the first 16 are colors, the rest formatting codes.
    private static final String CODES = "0123456789abcdefklmnor";
    /**
     * Swatch colours for the first 16 codes, in the same order as CODES.
     */
    private static final int[] COLORS = {
            0xff000000, 0xff0000aa, 0xff00aa00, 0xff00aaaa, 0xffaa0000, 0xffaa00aa, 0xffffaa00, 0xffaaaaaa,
            0xff555555, 0xff5555ff, 0xff55ff55, 0xff55ffff, 0xffff5555, 0xffff55ff, 0xffffff55, 0xffffffff
    };
    /**
     * Button and tab labels; their index is the mode number used throughout.
     */
    private static final String[] NAMES = {"Emoji", "Symbols", "Colors"};
    /**
     * Each code character is prefixed with '&', for example "&a" for 'a', giving 22 entries that
     * the Colors tab inserts.
     */
    private static final String[] COLOR_CODES = CODES.chars().mapToObj(c -> "&" + (char) c).toArray(String[]::new);
    /**
     * Tooltip names for codes 16 to 21 in CODES order, so selection - 16 indexes this array.
     */
    private static final String[] FORMATTING = {"Obfuscated", "Bold", "Strikethrough", "Underline", "Italic", "Reset"};
    // 8x8 pixel icons for the tool buttons; '#' marks an ink pixel.
    private static final String[] ICONS = {
            ".######.\n#......#\n#.#..#.#\n#......#\n#......#\n#.####.#\n#......#\n.######.",
            "...##...\n...##...\n.#.##.#.\n########\n########\n.#.##.#.\n...##...\n...##...",
            "###..###\n###..###\n###..###\n........\n........\n###..###\n###..###\n###..###"
    };

    private final class_342 input;
    private final Runnable focus;
    private final int width;
    private ChatToolBounds bounds;
    /**
     * -1 means no palette is open; otherwise 0 is Emoji, 1 Symbols and 2 Colors.
     */
    private int mode = -1;
    private int shownMode;
    private final Transition reveal = new Transition(140);
    /**
     * One hover transition per tool button.
     */
    private final Transition[] hovers = {new Transition(100), new Transition(100), new Transition(100)};

    public ChatInputTools(class_342 input, int width, int height, Runnable focus) {
        this.input = input;
        this.focus = focus;
        this.width = width;
        // The first layout fits the input's own position and height, and the input is then
        // narrowed to it.
        this.bounds = ChatToolBounds.fit(input.method_46426(), input.method_46427(), input.method_25364(), width, height);
        resizeInput();
    }

    public int inputRight() { return bounds.inputRight(); }

    /** Refits the tool bounds to the given input background and resizes the input to match. */
    public void inputBackground(int top, int bottom) {
        ChatToolBounds next = ChatToolBounds.background(input.method_46426(), top, bottom, width);
        // Resizes only when the new bounds differ by value from the current ones.
        if (!next.equals(bounds)) {
            bounds = next;
            resizeInput();
        }
    }

    /**
     * Width never drops below 1, even if the tools begin left of the input.
     */
    private void resizeInput() { input.method_25358(Math.max(1, bounds.inputRight() - input.method_46426())); }

    /** @return whether an open choice panel was closed. */
    public boolean close() {
        // A false result means no panel was open.
        if (mode < 0) return false;
        mode = -1;
        return true;
    }

    /**
     * While closed, the panel is laid out for shownMode, so the fading panel keeps its size.
     */
    private ChatPaletteBounds palette() { return ChatPaletteBounds.fit(bounds, mode < 0 ? shownMode : mode); }

    private String[] values(int selected) {
        return selected == 0 ? EMOJI : selected == 1 ? SYMBOLS : COLOR_CODES;
    }

    public boolean click(double x, double y, int button) {
        // Tool buttons come first: a left click on the open button closes its panel, and a left
        // click on another button switches to that one.
        int index = bounds.index(x, y);
        if (button == 0 && index >= 0) {
            mode = mode == index ? -1 : index;
            ChatSystem.dismissMenu();
            focus.run();
            UiSounds.click();
            return true;
        }
        if (mode < 0) return false;
        ChatPaletteBounds panel = palette();
        // An outside click closes the panel and returns false so the click passes on. Clicks
        // inside are consumed, and only left clicks select.
        if (!panel.contains(x, y)) {
            mode = -1;
            return false;
        }
        if (button != 0) return true;
        int tab = panel.tabAt(x, y);
        if (tab >= 0) {
            // The tab sound plays only when the tab actually changes.
            if (mode != tab) {
                mode = tab;
                UiSounds.tab();
            }
            return true;
        }
        // The cell index goes straight into values(mode), so it must stay below that list's
        // length.
        int selection = panel.cellAt(x, y);
        if (selection >= 0) {
            input.method_1867(values(mode)[selection]);
            focus.run();
            UiSounds.click();
        }
        return true;
    }

    /**
     * Walks the icon string, where '\n' starts a new row and every other character is one column.
     * Each '#' fills a 1x1 rectangle at (x + column, y + row).
     */
    private static void drawIcon(class_332 g, int kind, int x, int y, int ink) {
        String icon = ICONS[kind];
        int row = 0;
        int column = 0;
        for (int i = 0; i < icon.length(); i++) {
            char c = icon.charAt(i);
            if (c == '\n') {
                row++;
                column = 0;
            } else {
                if (c == '#') g.method_25294(x + column, y + row, x + column + 1, y + row + 1, ink);
                column++;
            }
        }
    }

    public void render(class_332 g, int mx, int my) {
        g.method_71048();
        long now = System.nanoTime();
        class_327 font = class_310.method_1551().field_1772;
        int hovered = bounds.index(mx, my);
        for (int i = 0; i < 3; i++) {
            int x = bounds.x(i);
            int y = bounds.top();
            int size = bounds.size();
            float hover = hovers[i].update(hovered == i || mode == i, now, MenuEffects.hoverAnimated());
            g.method_25294(x, y, x + size, y + size, MenuEffects.mix(0x88000000, 0x906b3c96, hover));
            // Icons are 8 pixels wide. The scale fits them into size - 2 and is clamped to 0..1,
            // so size 14 gives 1.5, clamped to 1, and size 6 gives 0.5.
            float scale = Math.max(0, Math.min(1, (size - 2) / 8.0F));
            g.method_51448().pushMatrix();
            g.method_51448().translate(x + (size - 8.0F * scale) / 2, y + (size - 8.0F * scale) / 2);
            g.method_51448().scale(scale, scale);
            drawIcon(g, i, 0, 0, 0xfff8f3ff);
            g.method_51448().popMatrix();
            // A button's tooltip shows only while no panel is open, kept 2 pixels inside width.
            if (hovered == i && mode < 0) {
                int tw = font.method_1727(NAMES[i]) + 10;
                int tx = Math.max(2, Math.min(width - tw - 2, x + size / 2 - tw / 2));
                int ty = y - 17;
                ChatPopup.panel(g, tx, ty, tw, 15);
                g.method_51433(font, NAMES[i], tx + 5, ty + 4, 0xfff8f3ff, false);
            }
        }

        // Advanced on every frame even when closed, so alpha falls back to 0 after the panel
        // closes.
        float alpha = reveal.update(mode >= 0, now, MenuEffects.animated());
        // Updates shownMode while open; once closed, the last open mode keeps drawing during the
        // fade.
        int displayMode = mode < 0 ? shownMode : (shownMode = mode);
        if (alpha <= 0.0F) return;
        ChatPaletteBounds panel = palette();
        int px = panel.left(), py = panel.top();
        float old = UiOpacity.push(g, alpha);
        // The rectangle's top moves down as alpha falls; for example, alpha 0.5 and height 140
        // start it 70 pixels below the panel top. The matching call further down ends it.
        g.method_44379(px, py + (int) ((1 - alpha) * panel.height()), px + panel.width(), py + panel.height());
        ChatPopup.panel(g, px, py, panel.width(), panel.height());
        g.method_51433(font, "Symbols & emoji", px + 7, py + 7, ChatPopup.TEXT, false);
        for (int i = 0; i < 3; i++) {
            ChatPaletteBounds.Cell tab = panel.tab(i);
            boolean active = displayMode == i;
            ChatPopup.cell(g, tab.x(), tab.y(), tab.width(), tab.height(), active || tab.contains(mx, my));
            if (active) g.method_25294(tab.x() + 2, tab.y() + tab.height() - 2, tab.x() + tab.width() - 2,
                    tab.y() + tab.height() - 1, ChatPopup.ACCENT);
            g.method_25300(font, NAMES[i], tab.x() + tab.width() / 2, tab.y() + 4,
                    active ? ChatPopup.TEXT : ChatPopup.MUTED);
        }
        // Separator line below the tab row.
        g.method_25294(px + 1, py + 38, px + panel.width() - 1, py + 39, ChatPopup.BORDER);
        String[] values = values(displayMode);
        for (int i = 0; i < values.length; i++) {
            ChatPaletteBounds.Cell cell = panel.cell(i);
            // Cells that would come within 3 pixels of the panel bottom are skipped.
            if (cell.y() + cell.height() > py + panel.height() - 3) continue;
            boolean over = cell.contains(mx, my);
            ChatPopup.cell(g, cell.x(), cell.y(), cell.width(), cell.height(), over);
            String value = values[i];
            // Only the 16 colour codes in the Colors tab get a swatch.
            int color = displayMode == 2 && i < 16 ? COLORS[i] : ChatPopup.TEXT;
            if (displayMode == 2 && i < 16) {
                g.method_25294(cell.x() + 3, cell.y() + 1, cell.x() + cell.width() - 3, cell.y() + cell.height() - 1, color);
                // Swatches at indices 0 to 5, 8 and 9, the ones with low channel values in COLORS,
                // get white (-1) text; the rest get near-black text.
                color = i == 0 || i == 1 || i == 2 || i == 3 || i == 4 || i == 5 || i == 8 || i == 9
                        ? -1 : 0xff18111f;
                // Swatch cells show the bare code character instead of the &-prefixed value.
                value = String.valueOf(CODES.charAt(i));
            }
            g.method_25300(font, TextCache.trim(font, value, cell.width() - 2), cell.x() + cell.width() / 2,
                    cell.y() + (cell.height() - 8) / 2, color);
        }
        if (displayMode == 2) {
            g.method_51433(font, "Colors", px + 7, py + 42, ChatPopup.MUTED, false);
            g.method_51433(font, "Formatting", px + 7, py + 85, ChatPopup.MUTED, false);
            g.method_51433(font, "Where servers allow codes", px + 7, py + 115, ChatPopup.MUTED, false);
        }
        g.method_44380();
        UiOpacity.pop(g, old);

        int selection = panel.cellAt(mx, my);
        // The cell tooltip appears only while the panel is open and alpha is above 0.95. In Colors
        // it shows the &code for indices below 16 and the formatting name after that.
        if (mode >= 0 && alpha > 0.95F && selection >= 0) {
            String label = displayMode == 2 ? selection < 16 ? "&" + CODES.charAt(selection)
                    : FORMATTING[selection - 16] : values[selection];
            int tw = font.method_1727(label) + 10;
            int x = Math.max(2, Math.min(width - tw - 2, mx - tw / 2));
            int y = Math.max(2, panel.top() - 16);
            ChatPopup.panel(g, x, y, tw, 14);
            g.method_51433(font, label, x + 5, y + 3, ChatPopup.TEXT, false);
        }
    }
}
