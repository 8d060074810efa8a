// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** Extra data kept for a block at a place. */
public class BlockEntity {
    private final BlockPos pos;
    public BlockEntity(BlockPos pos) { this.pos = pos; }
    public BlockPos getBlockPos() { return pos; }
}
