/*
 * Draws a text button that can skip its themed background and can show a leading icon and a small
 * count badge. Pressing it runs its action and then UiSounds.click. The chainable flat, badge and
 * icon setters are read on every render. The caption string is cached until the message object or
 * the language instance changes. hoverMotion eases toward whether field_22763 and method_49606()
 * both hold, and its value feeds the theme colors.
 */
package eu.velredex.client.ui;

import net.minecraft.class_1144;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public final class PixelButton extends class_4185 {
    private final boolean accent;
    /**
     * When null, the caption is centered and no icon is drawn. The badge is drawn only inside the
     * icon branch, so a badge needs an icon as well.
     */
    private String icon;
    private boolean flat;
    private String badge = "";

    public PixelButton flat() {
        flat = true;
        return this;
    }

    public PixelButton badge(String value) {
        badge = value;
        return this;
    }

    public PixelButton icon(String id) {
        icon = id;
        return this;
    }

    private final Transition hoverMotion = new Transition(120L);
    /**
     * These are compared by identity with method_25369() and the current class_2477 instance, so
     * getString runs again only when one of those objects is replaced.
     */
    private class_2561 captionSource;
    private class_2477 captionLanguage;
    private String caption;

    public PixelButton(int x, int y, int w, int h, String label, boolean accent, Runnable action) {
        // Runs the action first and then UiSounds.click; if the action throws, no sound plays.
        super(x, y, w, h, class_2561.method_43470(label), b -> {
            action.run();
            UiSounds.click();
        }, field_40754);
        this.accent = accent;
        // Labels "Back" and "Home", and labels starting with "< ", get the back icon. A label such
        // as "< Options" is then shown as just "Options" beside the icon.
        if (label.startsWith("< ") || label.equals("Back") || label.equals("Home")) {
            icon = "back";
            if (label.startsWith("< ")) method_25355(class_2561.method_43470(label.substring(2)));
        }
    }

    /**
     * Left empty; the press lambda plays UiSounds.click instead.
     */
    @Override
    public void method_25354(class_1144 soundManager) {}

    @Override
    public void method_75752(class_332 g, int mx, int my, float delta) {
        class_2477 language = class_2477.method_10517();
        if (captionSource != method_25369() || captionLanguage != language) {
            captionSource = method_25369();
            captionLanguage = language;
            caption = captionSource.getString();
        }
        // Eases over 120 ms; the result goes to both UiTheme.button and UiTheme.buttonText.
        float hoverValue = hoverMotion.update(field_22763 && method_49606(), System.nanoTime(), MenuEffects.hoverAnimated());
        if (!flat) UiTheme.button(g, method_46426(), method_46427(), field_22758, field_22759, accent, method_49606(), field_22763, hoverValue);
        if (icon != null) {
            // Draws a 16-pixel icon 4 px from the left, centered vertically, so at height 20 it
            // sits 2 px down. When field_22763 is false, pixo_plus swaps to pixo_plus_disabled.
            PixelStyle.icon(g, !field_22763 && icon.equals("pixo_plus") ? "pixo_plus_disabled" : icon,
                    method_46426() + 4, method_46427() + (field_22759 - 16) / 2, 2, -1);
            // The caption starts at x+22 and is trimmed to width minus 23. Its top is (h - 8) / 2
            // - 1, which is 5 px at height 20.
            TextCache.draw(g, class_310.method_1551().field_1772,
                    TextCache.trim(class_310.method_1551().field_1772, caption, field_22758 - 23),
                    method_46426() + 22, method_46427() + (field_22759 - 8) / 2 - 1,
                    UiTheme.buttonText(accent, field_22763, hoverValue),
                    PixelStyle.textShadow(UiTheme.buttonText(accent, field_22763, hoverValue)));
            if (!badge.isEmpty()) {
                class_327 font = class_310.method_1551().field_1772;
                // Up to two characters are shown as given, so "42" stays but "150" becomes 99+.
                String value = badge.length() > 2 ? "99+" : badge;
                // The width is the text width plus 4. The right edge meets x+22, where the caption
                // starts, and the badge rises 3 px above the button.
                int bw = font.method_1727(value) + 4, bx = method_46426() + 22 - bw, by = method_46427() - 3;
                g.method_25294(bx - 1, by - 1, bx + bw + 1, by + 11, 0xFF29212C);
                g.method_25294(bx, by, bx + bw, by + 10, 0xFFAB4358);
                TextCache.draw(g, font, value, bx + 2, by + 1, -1, true);
            }
        } else {
            // Without an icon, the caption keeps 6 px clear on each side and is centered on its
            // trimmed width.
            String label = TextCache.trim(class_310.method_1551().field_1772, caption, field_22758 - 12);
            TextCache.draw(g, class_310.method_1551().field_1772, label,
                    method_46426() + (field_22758 - TextCache.width(class_310.method_1551().field_1772, label)) / 2,
                    method_46427() + (field_22759 - 8) / 2 - 1,
                    UiTheme.buttonText(accent, field_22763, hoverValue),
                    PixelStyle.textShadow(UiTheme.buttonText(accent, field_22763, hoverValue)));
        }
    }
}
