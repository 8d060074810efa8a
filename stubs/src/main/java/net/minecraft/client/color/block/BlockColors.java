// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** The tints of blocks' colour layers; no block is tinted here. */
public class BlockColors {
    public BlockTintSource getTintSource(BlockState state, int layer) { return null; }
}
