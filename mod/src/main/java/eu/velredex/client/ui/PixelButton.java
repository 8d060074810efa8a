/*
 * Draws a menu button with an optional themed background, then either a sprite icon with a
 * left-aligned caption and count badge, or a trimmed, centered caption. The caption string is
 * cached per message component and language, and the hover amount comes from a 120 ms Transition.
 * flat, badge and icon return this so they can be chained after construction.
 */
package eu.velredex.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class PixelButton extends Button {
    private final boolean accent;
    private String icon;
    private boolean flat;
    public PixelButton flat() { flat = true; return this; }
    private String badge = "";
    public PixelButton badge(String value) { badge = value; return this; }
    public PixelButton icon(String id) { icon = id; return this; }
    private final Transition hoverMotion = new Transition(120L);
    private Component captionSource;
    private Language captionLanguage;
    private String caption;

    /**
     * The press handler runs the caller's action, then UiSounds.click. A label such as "<
     * Settings" gets the back icon and shows as "Settings", while "Back" and "Home" get the icon
     * but keep their text.
     */
    public PixelButton(int x, int y, int width, int height, String text, boolean accent, Runnable action) {
        super(x, y, width, height, Component.literal(text), button -> {
            action.run();
            UiSounds.click();
        }, DEFAULT_NARRATION);
        this.accent = accent;
        if (text.startsWith("< ") || text.equals("Back") || text.equals("Home")) {
            icon = "back";
            if (text.startsWith("< ")) {
                setMessage(Component.literal(text.substring(2)));
            }
        }
    }

    /**
     * Left empty so the press sound comes only from UiSounds.click in the handler.
     */
    @Override
    public void playDownSound(SoundManager manager) {
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        Language language = Language.getInstance();
        // Compared by reference, so getString runs again only after setMessage installs another
        // component or the language instance changes.
        if (captionSource != getMessage() || captionLanguage != language) {
            captionSource = getMessage();
            captionLanguage = language;
            caption = captionSource.getString();
        }
        float hover = hoverMotion.update(active && isHovered(), System.nanoTime(), MenuEffects.hoverAnimated());
        if (!flat) {
            UiTheme.button(graphics, getX(), getY(), width, height, accent, isHovered(), active, hover);
        }
        if (icon != null) {
            // The 16-pixel icon is centered vertically and switches to its disabled sprite only
            // for pixo_plus on an inactive button.
            PixelStyle.icon(graphics, !active && icon.equals("pixo_plus") ? "pixo_plus_disabled" : icon, getX() + 4, getY() + (height - 16) / 2, 2, -1);
            TextCache.draw(graphics, Minecraft.getInstance().font, TextCache.trim(Minecraft.getInstance().font, caption, width - 23), getX() + 22, getY() + (height - 8) / 2 - 1, UiTheme.buttonText(accent, active, hover), PixelStyle.textShadow(UiTheme.buttonText(accent, active, hover)));
            // Values longer than two characters show as "99+", so "150" becomes "99+". The badge
            // ends at x + 22, where the caption starts, rises 3 pixels above the button, and the
            // first fill frames the second by one pixel.
            if (!badge.isEmpty()) {
                Font font = Minecraft.getInstance().font;
                String value = badge.length() > 2 ? "99+" : badge;
                int bw = font.width(value) + 4;
                int bx = getX() + 22 - bw;
                int by = getY() - 3;
                graphics.fill(bx - 1, by - 1, bx + bw + 1, by + 11, 0xFF29212C);
                graphics.fill(bx, by, bx + bw, by + 10, 0xFFAB4358);
                TextCache.draw(graphics, font, value, bx + 2, by + 1, -1, true);
            }
            return;
        }
        // A 40-pixel label on a 100-pixel button starts at x + 30.
        String label = TextCache.trim(Minecraft.getInstance().font, this.caption, width - 12);
        TextCache.draw(graphics, Minecraft.getInstance().font, label, getX() + (width - TextCache.width(Minecraft.getInstance().font, label)) / 2, getY() + (height - 8) / 2 - 1, UiTheme.buttonText(accent, active, hover), PixelStyle.textShadow(UiTheme.buttonText(accent, active, hover)));
    }
}
