// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class SkullBlockEntity extends BlockEntity {
    public SkullBlockEntity(BlockPos pos) { super(pos); }
}
