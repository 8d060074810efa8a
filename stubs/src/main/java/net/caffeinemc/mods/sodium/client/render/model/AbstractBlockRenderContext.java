// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.render.model;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block being meshed: the level slice it is read from, its position and state. */
public abstract class AbstractBlockRenderContext {
    protected LevelSlice slice;
    protected BlockPos pos;
    protected BlockState state;
}
