// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BannerBlockEntity extends BlockEntity {
    public BannerBlockEntity(BlockPos pos) { super(pos); }
}
