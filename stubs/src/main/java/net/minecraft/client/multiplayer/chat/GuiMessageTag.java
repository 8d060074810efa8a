// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A mark beside a chat message: a coloured bar, an optional icon and an optional text shown on hover. */
public record GuiMessageTag(int indicatorColor, Icon icon, Component text) {
    /** A sprite drawn after the message's first line. */
    public record Icon(Identifier sprite, int width, int height) {
        public void extractRenderState(GuiGraphicsExtractor graphics, int x, int y) { graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, width, height); }
    }
}
