/*
 * A chat menu button drawn with a pixel icon and title. When a preview message is given, it also
 * shows a count badge, a description and the first wrapped line of that preview. That line is
 * wrapped once in the constructor, at the width given then. Clicking runs the given action and
 * then plays the click sound, while the default press sound is silenced.
 */
package eu.velredex.client.chat;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiSounds;
import eu.velredex.client.ui.UiTheme;

import java.util.List;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5481;

public final class ChatChoiceButton extends class_4185 {

    private final String icon;
    private final String description;
    private final class_2561 preview;
    private final int count;
    private final class_5481 previewLine;
    private final Transition hoverMotion = new Transition(120);

    ChatChoiceButton(int x, int y, int width, int height, String title, String icon, String description,
                     class_2561 preview, int count, Runnable action) {
        // The action runs before the click sound plays.
        super(x, y, width, height, class_2561.method_43470(title), b -> {
            action.run();
            UiSounds.click();
        }, field_40754);
        this.icon = icon;
        this.description = description;
        this.preview = preview;
        this.count = count;
        List<class_5481> lines = preview == null ? List.of()
                : class_310.method_1551().field_1772.method_1728(preview, width - 46);
        this.previewLine = lines.isEmpty() ? null : lines.getFirst();
    }

    /**
     * Empty, so the default press sound never plays; the click sound comes from the press action
     * instead.
     */
    @Override public void method_25354(class_1144 manager) { }

    @Override
    public void method_75752(class_332 g, int mx, int my, float delta) {
        // Hover only animates while the button is active and hovered, and is advanced by the
        // current nanosecond time.
        float hover = hoverMotion.update(field_22763 && method_49606(), System.nanoTime(), MenuEffects.hoverAnimated());
        UiTheme.button(g, method_46426(), method_46427(), field_22758, field_22759, false, method_49606(), field_22763, hover);
        class_327 font = class_310.method_1551().field_1772;
        int x = method_46426(), y = method_46427();
        PixelStyle.icon(g, icon, x + 8, y + (field_22759 - 16) / 2, 2, PixelStyle.WHITE);
        // Without a preview, only the title is drawn, trimmed to width - 42 and centred
        // vertically.
        if (preview == null) {
            PixelStyle.text(g, TextCache.trim(font, method_25369().getString(), field_22758 - 42), x + 32,
                    y + (field_22759 - 8) / 2, PixelStyle.WHITE);
            return;
        }
        // Counts above 99 read 99+. The badge is text width + 8 wide and sits 10 pixels from the
        // right edge; for example, width 200 and a 20-pixel badge text give bw = 28 and bx = x +
        // 162.
        String badge = count > 99 ? "99+" : Integer.toString(count);
        int bw = font.method_1727(badge) + 8;
        int bx = x + field_22758 - bw - 10;
        PixelStyle.box(g, bx, y + 7, bw, 13, 0xff6736a1, PixelStyle.PURPLE);
        PixelStyle.text(g, badge, bx + 4, y + 10, -1);
        // The title width also subtracts the badge width, so the title stops before the badge.
        PixelStyle.text(g, TextCache.trim(font, method_25369().getString(), field_22758 - bw - 52), x + 32, y + 7, PixelStyle.WHITE);
        PixelStyle.text(g, TextCache.trim(font, description, field_22758 - 44), x + 32, y + 19, PixelStyle.MUTED);
        if (previewLine != null) g.method_51430(font, previewLine, x + 32, y + 31, PixelStyle.WHITE, false);
    }
}
