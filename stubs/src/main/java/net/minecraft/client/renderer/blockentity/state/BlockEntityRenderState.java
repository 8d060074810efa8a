// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.blockentity.state;

/** What a block entity renderer draws from. */
public class BlockEntityRenderState {
}
