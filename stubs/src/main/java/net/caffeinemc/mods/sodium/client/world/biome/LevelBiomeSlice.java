// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.world.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** The biomes copied with a level slice; a plain slice copies none. */
public class LevelBiomeSlice {
    public Holder<Biome> getBiome(int x, int y, int z) { return null; }
}
