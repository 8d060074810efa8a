// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Draws the level. Nothing is compiled here, so dropping all compiled chunks has nothing to drop. */
public class LevelRenderer {
    public void allChanged() { }

    /** Draws the outline of the block looked at; no block is looked at here. */
    private void renderBlockOutline(MultiBufferSource.BufferSource buffers, PoseStack pose, boolean translucent, LevelRenderState level) { }
}
