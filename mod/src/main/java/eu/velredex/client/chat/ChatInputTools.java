/*
 * Adds three buttons beside the chat EditBox that open a palette of emoji, symbols or &-prefixed
 * color and formatting codes, inserting the chosen entry at the cursor. ChatToolBounds places the
 * buttons and decides where the input must end, so the constructor and inputBackground shrink the
 * input to make room, while ChatPaletteBounds lays out the popup for a tab. mode holds the open
 * tab or -1 and is changed by click and close; render animates buttons and palette and copies mode
 * into shownMode, so a closing panel keeps drawing its last tab while it fades out.
 */
package eu.velredex.client.chat;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;

/** Input-attached quick emoji, symbol, and color-code insertion tools. */
public final class ChatInputTools {
    private static final String[] SYMBOLS = {"♥", "★", "☆", "✓", "✕", "→", "←", "↑", "↓", "✦", "◆", "●", "○", "■", "□", "♪", "♫", "⚑", "⚔", "☀", "☁", "☂", "☃", "∞"};
    private static final String[] EMOJI = {"☺", "☻", "☹", "♡", "♥", "☀", "☕", "♫", "✿", "❀", "✌", "☮", "☯", "⚡", "❄", "☘", "(＾▽＾)", "(•‿•)", "¯\\_(ツ)_/¯", "(╯°□°)╯"};
    private static final String CODES = "0123456789abcdefklmnor";
    /**
     * Sixteen ARGB swatches drawn behind the first sixteen codes, in the same order as CODES.
     */
    private static final int[] COLORS = {0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA, 0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA, 0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF, 0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF};
    private static final String[] NAMES = {"Emoji", "Symbols", "Colors"};
    /**
     * Twenty-two entries: sixteen colors followed by the six formatting codes that FORMATTING
     * names in order.
     */
    private static final String[] COLOR_CODES = "0123456789abcdefklmnor".chars().mapToObj(c -> "&" + (char) c).toArray(String[]::new);
    private static final String[] FORMATTING = {"Obfuscated", "Bold", "Strikethrough", "Underline", "Italic", "Reset"};
    /**
     * 8x8 bitmaps, rows split by newline, where '#' is a lit pixel; index 0, 1 and 2 match the
     * emoji, symbols and colors buttons.
     */
    private static final String[] ICONS = {
        ".######.\n#......#\n#.#..#.#\n#......#\n#......#\n#.####.#\n#......#\n.######.",
        "...##...\n...##...\n.#.##.#.\n########\n########\n.#.##.#.\n...##...\n...##...",
        "###..###\n###..###\n###..###\n........\n........\n###..###\n###..###\n###..###"};
    private final EditBox input;
    private final Runnable focus;
    private final int width;
    private ChatToolBounds bounds;
    /**
     * mode is -1 while closed; shownMode remembers the last open tab for geometry and drawing
     * during the fade.
     */
    private int mode = -1, shownMode;
    private final Transition reveal = new Transition(140);
    private final Transition[] hovers = {new Transition(100), new Transition(100), new Transition(100)};

    public ChatInputTools(EditBox input, int width, int height, Runnable focus) {
        this.input = input;
        this.focus = focus;
        this.width = width;
        bounds = ChatToolBounds.fit(input.getX(), input.getY(), input.getHeight(), width, height);
        resizeInput();
    }

    public int inputRight() { return bounds.inputRight(); }

    public void inputBackground(int top, int bottom) {
        // Bounds are rebuilt for the new background span, and the input is resized only when they
        // actually change.
        ChatToolBounds next = ChatToolBounds.background(input.getX(), top, bottom, width);
        if (!next.equals(bounds)) { bounds = next; resizeInput(); }
    }

    /**
     * Keeps the input at least one pixel wide even when the buttons reach past its left edge.
     */
    private void resizeInput() { input.setWidth(Math.max(1, bounds.inputRight() - input.getX())); }

    /**
     * Returns true only when it actually closed an open palette.
     */
    public boolean close() {
        if (mode < 0) return false;
        mode = -1;
        return true;
    }

    /**
     * While closed the palette is measured for shownMode, so the panel fading out keeps its size
     * and position.
     */
    private ChatPaletteBounds palette() { return ChatPaletteBounds.fit(bounds, mode < 0 ? shownMode : mode); }

    private String[] values(int selected) { return selected == 0 ? EMOJI : selected == 1 ? SYMBOLS : COLOR_CODES; }

    public boolean click(double x, double y, int button) {
        int index = bounds.index(x, y);
        if (button == 0 && index >= 0) {
            // Clicking the button of the open tab closes the palette; any other button opens or
            // switches to its tab.
            mode = mode == index ? -1 : index;
            ChatSystem.dismissMenu();
            focus.run();
            UiSounds.click();
            return true;
        }
        // With the palette closed, clicks away from the buttons are not consumed.
        if (mode < 0) return false;
        ChatPaletteBounds panel = palette();
        // A click outside the panel closes it but returns false so the click still reaches other
        // widgets.
        if (!panel.contains(x, y)) { mode = -1; return false; }
        // Non-left clicks inside the panel are swallowed without action.
        if (button != 0) return true;
        int tab = panel.tabAt(x, y);
        if (tab >= 0) {
            // Clicking the active tab does nothing; the tab sound plays only on a real switch.
            if (mode != tab) { mode = tab; UiSounds.tab(); }
            return true;
        }
        int selection = panel.cellAt(x, y);
        if (selection >= 0) { input.insertText(values(mode)[selection]); focus.run(); UiSounds.click(); }
        return true;
    }

    private static void drawIcon(GuiGraphicsExtractor g, int kind, int x, int y, int ink) {
        String[] rows = ICONS[kind].split("\n");
        for (int row = 0; row < rows.length; row++)
            for (int col = 0; col < rows[row].length(); col++)
                if (rows[row].charAt(col) == '#') g.fill(x + col, y + row, x + col + 1, y + row + 1, ink);
    }

    public void render(GuiGraphicsExtractor g, int mx, int my) {
        // Moves to a new stratum so the buttons and popup draw above what was drawn before.
        g.nextStratum();
        long now = System.nanoTime();
        Font font = Minecraft.getInstance().font;
        int hovered = bounds.index(mx, my);
        for (int i = 0; i < 3; i++) {
            int x = bounds.x(i), y = bounds.top(), size = bounds.size();
            // A button stays highlighted while its palette is open, not only while hovered.
            float hover = hovers[i].update(hovered == i || mode == i, now, MenuEffects.hoverAnimated());
            g.fill(x, y, x + size, y + size, MenuEffects.mix(0x88000000, 0x906B3C96, hover));
            // Icons scale to fit two pixels inside the button, never above their native size; a
            // 12-pixel button gives 1.25, clamped to 1, centred with a 2-pixel offset.
            float scale = Math.max(0, Math.min(1, (size - 2) / 8f));
            g.pose().pushMatrix();
            g.pose().translate(x + (size - 8 * scale) / 2f, y + (size - 8 * scale) / 2f);
            g.pose().scale(scale, scale);
            drawIcon(g, i, 0, 0, 0xFFF8F3FF);
            g.pose().popMatrix();
            // Button name tooltips show only while no palette is open, 17 pixels above and kept
            // inside the tool width.
            if (hovered == i && mode < 0) {
                int tw = font.width(NAMES[i]) + 10, tx = Math.max(2, Math.min(width - tw - 2, x + size / 2 - tw / 2)), ty = y - 17;
                ChatPopup.panel(g, tx, ty, tw, 15);
                g.text(font, NAMES[i], tx + 5, ty + 4, 0xFFF8F3FF, false);
            }
        }
        float alpha = reveal.update(mode >= 0, now, MenuEffects.animated());
        // The assignment also records the open tab so later closed frames keep drawing it.
        int model = mode < 0 ? shownMode : (shownMode = mode);
        if (alpha <= 0) return;
        ChatPaletteBounds panel = palette();
        int px = panel.left(), py = panel.top();
        float old = UiOpacity.push(g, alpha);
        // The scissor top slides down by the hidden fraction, so at alpha 0.5 on a 120-pixel panel
        // the top 60 rows are clipped.
        int slide = (int) ((1f - alpha) * panel.height());
        g.enableScissor(px, py + slide, px + panel.width(), py + panel.height());
        ChatPopup.panel(g, px, py, panel.width(), panel.height());
        g.text(font, "Symbols & emoji", px + 7, py + 7, 0xFFF8F3FF, false);
        for (int i = 0; i < 3; i++) {
            ChatPaletteBounds.Cell tab = panel.tab(i);
            boolean active = model == i;
            ChatPopup.cell(g, tab.x(), tab.y(), tab.width(), tab.height(), active || tab.contains(mx, my));
            if (active) g.fill(tab.x() + 2, tab.y() + tab.height() - 2, tab.x() + tab.width() - 2, tab.y() + tab.height() - 1, 0xFFB980F4);
            g.centeredText(font, NAMES[i], tab.x() + tab.width() / 2, tab.y() + 4, active ? 0xFFF8F3FF : 0xFFBBAACC);
        }
        g.fill(px + 1, py + 38, px + panel.width() - 1, py + 39, 0xFF4B365F);

        String[] values = values(model);
        for (int i = 0; i < values.length; i++) {
            ChatPaletteBounds.Cell cell = panel.cell(i);
            // Cells that would cross the bottom 3-pixel margin are skipped.
            if (cell.y() + cell.height() <= py + panel.height() - 3) {
                boolean over = cell.contains(mx, my);
                ChatPopup.cell(g, cell.x(), cell.y(), cell.width(), cell.height(), over);
                String value = values[i]; int color = model == 2 && i < 16 ? COLORS[i] : 0xFFF8F3FF;
                if (model == 2 && i < 16) {
                    g.fill(cell.x() + 3, cell.y() + 1, cell.x() + cell.width() - 3, cell.y() + cell.height() - 1, color);
                    // The listed darker swatches get white text, the rest dark text, and each
                    // shows only its code letter.
                    color = i == 0 || i == 1 || i == 2 || i == 3 || i == 4 || i == 5 || i == 8 || i == 9 ? 0xFFFFFFFF : 0xFF18111F;
                    value = String.valueOf(CODES.charAt(i));
                }
                g.centeredText(font, TextCache.trim(font, value, cell.width() - 2), cell.x() + cell.width() / 2, cell.y() + (cell.height() - 8) / 2, color);
            }
        }
        if (model == 2) {
            g.text(font, "Colors", px + 7, py + 42, 0xFFBBAACC, false);
            g.text(font, "Formatting", px + 7, py + 85, 0xFFBBAACC, false);
            g.text(font, "Where servers allow codes", px + 7, py + 115, 0xFFBBAACC, false);
        }
        // Scissor and opacity are restored before the tooltip so it draws unclipped and fully
        // opaque.
        g.disableScissor();
        UiOpacity.pop(g, old);
        int selection = panel.cellAt(mx, my);
        // The entry tooltip waits until the palette is open and almost fully revealed; colors show
        // their &-code and formatting entries their name, indexed from 16.
        if (mode >= 0 && alpha > 0.95f && selection >= 0) {
            String label = model == 2 ? (selection < 16 ? "&" + CODES.charAt(selection) : FORMATTING[selection - 16]) : values[selection];
            int tw = font.width(label) + 10, x = Math.max(2, Math.min(width - tw - 2, mx - tw / 2)), y = Math.max(2, panel.top() - 16);
            ChatPopup.panel(g, x, y, tw, 14);
            g.text(font, label, x + 5, y + 3, 0xFFF8F3FF, false);
        }
    }
}
