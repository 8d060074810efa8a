// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.color.block;

import java.util.Set;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** The tint of one colour layer of a block. */
public interface BlockTintSource {
    int color(BlockState state);

    default int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) { return color(state); }

    default int colorAsTerrainParticle(BlockState state, BlockAndTintGetter level, BlockPos pos) { return colorInWorld(state, level, pos); }

    /** The block properties the tint depends on. */
    default Set<Property<?>> relevantProperties() { return Set.of(); }
}
