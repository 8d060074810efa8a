/*
 * Defines a chat menu button that draws an icon and either a single centred title or, when a
 * preview is given, a title, a count badge, a muted description and one preview line. The preview
 * line is split once in the constructor, while all other text is trimmed to the current width on
 * each frame. Clicking runs the supplied action and then plays the UI click sound.
 */
package eu.velredex.client.chat;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiSounds;
import eu.velredex.client.ui.UiTheme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ChatChoiceButton extends Button {
    private final String icon;
    private final String description;
    private final Component preview;
    private final int count;
    private final FormattedCharSequence previewLine;
    /**
     * Drives the 120-unit hover fade that is passed to the theme's button drawing.
     */
    private final Transition hoverMotion = new Transition(120);

    ChatChoiceButton(int x, int y, int width, int height, String title, String symbol, String detail,
            Component snippet, int amount, Runnable action) {
        super(x, y, width, height, Component.literal(title), button -> {
            // The action runs before the click sound.
            action.run();
            UiSounds.click();
        }, DEFAULT_NARRATION);
        icon = symbol;
        description = detail;
        preview = snippet;
        count = amount;
        // The split width leaves room for the icon column and margins; only the first wrapped line
        // is kept, and it stays null for an empty preview.
        List<FormattedCharSequence> lines = snippet == null ? List.of()
                : Minecraft.getInstance().font.split(snippet, width - 46);
        previewLine = lines.isEmpty() ? null : lines.getFirst();
    }

    /**
     * Left empty so that vanilla's press sound does not play on top of the click sound in the
     * press handler.
     */
    @Override
    public void playDownSound(SoundManager sound) {
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Animates toward hovered only while the button is active.
        float hover = hoverMotion.update(active && isHovered(), System.nanoTime(), MenuEffects.hoverAnimated());
        UiTheme.button(g, getX(), getY(), width, height, false, isHovered(), active, hover);
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        // The icon is drawn at scale 2 and centred vertically, which takes 16 pixels of height.
        PixelStyle.icon(g, icon, x + 8, y + (height - 16) / 2, 2, PixelStyle.WHITE);
        // Without a preview there is no badge or description, so the title alone is centred
        // vertically.
        if (preview == null) {
            PixelStyle.text(g, TextCache.trim(font, getMessage().getString(), width - 42),
                    x + 32, y + (height - 8) / 2, PixelStyle.WHITE);
            return;
        }

        // Counts above 99 are shown as "99+" to keep the badge narrow.
        String badge = count > 99 ? "99+" : Integer.toString(count);
        int bw = font.width(badge) + 8;
        // Right-aligns the badge 10 pixels from the button edge, with 4 pixels of padding on each
        // side of the text.
        int bx = x + width - bw - 10;
        PixelStyle.box(g, bx, y + 7, bw, 13, 0xFF6736A1, PixelStyle.PURPLE);
        PixelStyle.text(g, badge, bx + 4, y + 10, 0xFFFFFFFF);
        // The title width is reduced by the badge width so that the two do not overlap.
        PixelStyle.text(g, TextCache.trim(font, getMessage().getString(), width - bw - 52), x + 32, y + 7, PixelStyle.WHITE);
        PixelStyle.text(g, TextCache.trim(font, description, width - 44), x + 32, y + 19, PixelStyle.MUTED);
        if (previewLine != null) g.text(font, previewLine, x + 32, y + 31, PixelStyle.WHITE, false);
    }
}
