/*
 * Draws a themed button with a checkbox at its right edge, trimming the label so it leaves room
 * for the box. The box's fill and tick show the selected flag given at construction. Because that
 * flag is fixed, callers show a new state by building a new button, as the wizard does after each
 * toggle.
 */
package eu.velredex.client.chat;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiSounds;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/** Themed button with a checkbox at its right edge showing the on/off state. */
public final class ChatToggleButton extends Button {
    private final boolean selected;
    ChatToggleButton(int x, int y, int width, int height, String text, boolean selected, Runnable action) {
        // A click runs the action and then plays the mod's click sound; playDownSound is left
        // empty, so the default press sound does not also play.
        super(x, y, width, height, Component.literal(text), b -> { action.run(); UiSounds.click(); }, DEFAULT_NARRATION);
        this.selected = selected;
    }
    @Override public void playDownSound(SoundManager manager) {}
    @Override public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        UiTheme.button(g, getX(), getY(), width, height, false, isHovered(), active);
        // The 13x10 box sits 22 px from the right edge and is centred vertically.
        int box = getX() + width - 22, by = getY() + (height - 10) / 2;
        PixelStyle.box(g, box, by, 13, 10, selected ? PixelStyle.PURPLE : PixelStyle.BG, PixelStyle.LINE);
        // Two small fills form the tick mark.
        if (selected) { g.fill(box + 3, by + 4, box + 5, by + 7, PixelStyle.WHITE); g.fill(box + 5, by + 2, box + 9, by + 5, PixelStyle.WHITE); }
        // Subtracting 34 from the width keeps the trimmed label clear of the checkbox.
        PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, getMessage().getString(), width - 34), getX() + 7, getY() + (height - 8) / 2, PixelStyle.WHITE);
    }
}
