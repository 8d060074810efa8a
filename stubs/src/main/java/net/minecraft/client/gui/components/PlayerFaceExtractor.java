// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws the face part of a player skin texture (8 by 8 at u 8, v 8 of a 64 by 64 skin). */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}
    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) { extractRenderState(graphics, skin, x, y, size, -1); }
    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size, int color) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin.body().texturePath(), x, y, 8, 8, size, size, 8, 8, 64, 64, color);
    }
}
