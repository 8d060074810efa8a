// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A button showing a sprite (its message is its label for tooltips). */
public class SpriteIconButton extends Button {
    protected final Identifier sprite;
    protected final int spriteWidth, spriteHeight;

    protected SpriteIconButton(int width, int height, Component message, Identifier sprite, int spriteWidth, int spriteHeight, OnPress onPress) {
        super(0, 0, width, height, message, onPress, DEFAULT_NARRATION);
        this.sprite = sprite; this.spriteWidth = spriteWidth; this.spriteHeight = spriteHeight;
    }
    @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (extractLoadingStateIfLoading(graphics)) return;
        extractSprite(graphics, getX() + (getWidth() - spriteWidth) / 2, getY() + (getHeight() - spriteHeight) / 2);
    }
    protected void extractSprite(GuiGraphicsExtractor graphics, int x, int y) { graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, spriteWidth, spriteHeight); }
    /** Nothing loads here, so there is never a loading state to draw. */
    protected boolean extractLoadingStateIfLoading(GuiGraphicsExtractor graphics) { return false; }

    /** A sprite button that also shows its message beside the sprite. */
    public static class TextAndIcon extends SpriteIconButton {
        public TextAndIcon(int width, int height, Component message, Identifier sprite, int spriteWidth, int spriteHeight, OnPress onPress) { super(width, height, message, sprite, spriteWidth, spriteHeight, onPress); }
    }
}
