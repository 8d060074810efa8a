// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** Reads what is at a place in a level. */
public interface LevelReader {
    Holder<Biome> getBiome(BlockPos pos);
}
