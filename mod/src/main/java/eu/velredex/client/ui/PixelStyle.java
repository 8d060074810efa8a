/*
 * Holds the shared palette and drawing helpers for the client's pixel-style UI. It parses hex
 * colors with a fallback, draws bordered boxes that gain a bevel in the classic theme, draws plain
 * and centred text through TextCache, and blits the bundled wordmark and icon textures. The
 * palette fields are public, static and non-final, so other code can reassign them and every later
 * draw uses the new values. The methods keep no state of their own and hand the drawing to
 * PixelGeometry, TextCache, PixelIcons and the graphics extractor.
 */
package eu.velredex.client.ui;

import eu.velredex.client.config.Colors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class PixelStyle {
    /**
     * Colors are ARGB ints. box compares its fill against BG, PANEL and SURFACE by value, so any
     * fill equal to one of them gets the classic bevel.
     */
    public static int BG = 0xf50b0710;
    public static int PANEL = 0xf517101f;
    public static int SURFACE = 0xff21152d;
    public static int LINE = 0xff41304f;
    public static int WHITE = 0xfffbf8ff;
    public static int MUTED = 0xffb8aec6;
    public static int PURPLE = 0xffa911fd;
    public static int GOLD = 0xffc38aff;
    public static int YELLOW = 0xfffbf8ff;
    public static int GREEN = 0xff75d47b;

    /**
     * Any RuntimeException from Colors.parse is caught and WHITE is returned, so a bad string
     * still yields a drawable color.
     */
    public static int color(String hex) {
        try {
            return Colors.parse(hex);
        } catch (RuntimeException exception) {
            return WHITE;
        }
    }

    public static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        PixelGeometry.box(g, x, y, w, h, fill, border);
        // Classic theme: light top edge and dark bottom edge on the standard panel fills
        if (UiTheme.classic() && (fill == BG || fill == PANEL || fill == SURFACE) && w > 8 && h > 8) {
            // Only boxes wider and taller than 8 px get the bevel. Its lines are inset 2 px with
            // the rounded_corners effect and 1 px without it: for x=10, w=50 and a cut of 2, the
            // top line spans x 12 to 58.
            int cut = MenuEffects.fancy("rounded_corners") ? 2 : 1;
            // The top line blends the fill toward white and the bottom line toward black.
            // UiTheme.color chooses between the two blend strengths given for each line.
            g.fill(x + cut, y + 1, x + w - cut, y + 2, UiTheme.color(
                    MenuEffects.mix(fill, 0xffffffff, 0.08f), MenuEffects.mix(fill, 0xffffffff, 0.50f)));
            g.fill(x + cut, y + h - 2, x + w - cut, y + h - 1, UiTheme.color(
                    MenuEffects.mix(fill, 0xff000000, 0.28f), MenuEffects.mix(fill, 0xff000000, 0.20f)));
        }
    }

    public static void text(GuiGraphicsExtractor g, String value, int x, int y, int color) {
        // Text is left-aligned at x. textShadow returns false for every color, so no shadow is
        // drawn.
        TextCache.draw(g, Minecraft.getInstance().font, value, x, y, color, textShadow(color));
    }

    public static boolean textShadow(int color) {
        return false;
    }

    public static void center(GuiGraphicsExtractor g, String value, int x, int y, int color) {
        Font font = Minecraft.getInstance().font;
        // The text is shifted left by half its cached width, using integer division: a 41 px
        // string starts at x - 20.
        TextCache.draw(g, font, value, x - TextCache.width(font, value) / 2, y, color, textShadow(color));
    }
    private static final Identifier WORDMARK =
        Identifier.fromNamespaceAndPath("velredex", "textures/wordmark.png");
    private static final Identifier ICON =
        Identifier.fromNamespaceAndPath("velredex", "textures/icon.png");

    public static void wordmark(GuiGraphicsExtractor g, int x, int y, int width) {
        // Samples the whole 283x75 texture, and Branding.wordmarkHeight sets the drawn height from
        // the width.
        g.blit(RenderPipelines.GUI_TEXTURED, WORDMARK, x, y, 0, 0, width, Branding.wordmarkHeight(width), 283, 75, 283, 75);
    }
    private static final Identifier TITLE_WORDMARK =
        Identifier.fromNamespaceAndPath("velredex", "textures/title_wordmark.png");

    public static void titleWordmark(GuiGraphicsExtractor g, int x, int y, int width) {
        // Keeps the 283:53 aspect of the region sampled below, one row down in a 283x75 texture. A
        // width of 283 gives 53, and 141 gives round(26.4) = 26.
        int height = Math.round(width * 53f / 283f);
        // Translucent offset copy as a drop shadow, then the wordmark itself
        g.blit(RenderPipelines.GUI_TEXTURED, TITLE_WORDMARK, x + 1, y + 2, 0, 1, width, height, 283, 53, 283, 75, 0x90000000);
        g.blit(RenderPipelines.GUI_TEXTURED, TITLE_WORDMARK, x, y, 0, 1, width, height, 283, 53, 283, 75, 0xffffffff);
    }

    public static void brand(GuiGraphicsExtractor g, int centerX, int y) {
        // Draws a 72 px wordmark starting 36 px left of centerX, clamped to x 3 through guiWidth -
        // 75. With guiWidth 320 and centerX 310, 274 is clamped to 245.
        wordmark(g, Math.max(3, Math.min(g.guiWidth() - 75, centerX - 36)), y - 6, 72);
    }

    public static void logo(GuiGraphicsExtractor g, int x, int y, int scale) {
        // Scales the full 70x70 icon texture to a square of 13 * scale: a scale of 2 gives 26 px.
        g.blit(RenderPipelines.GUI_TEXTURED, ICON, x, y, 0, 0, 13 * scale, 13 * scale, 70, 70, 70, 70);
    }

    public static void icon(GuiGraphicsExtractor g, String name, int x, int y, int scale, int color) {
        PixelIcons.draw(g, name, x, y, scale, color);
    }

    public static void pencil(GuiGraphicsExtractor g, int x, int y, int color) {
        // Draws the edit icon at scale 1, one pixel up and left of the given point.
        PixelIcons.draw(g, "edit", x - 1, y - 1, 1, color);
    }

    private PixelStyle() {
    }
}
