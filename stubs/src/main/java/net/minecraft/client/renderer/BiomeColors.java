// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

/** Grass, foliage and water colours around a position; the stand-in has no biomes, so nothing is tinted (white). */
public class BiomeColors {
    public static int getAverageGrassColor(BlockAndTintGetter level, BlockPos pos) { return -1; }

    public static int getAverageFoliageColor(BlockAndTintGetter level, BlockPos pos) { return -1; }

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) { return -1; }
}
