// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.world.level.block.entity.SignText;

/** A sign's two faces of text; null means the face shows no text. */
public class SignRenderState extends BlockEntityRenderState {
    public SignText frontText, backText;
}
