// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.world;

import net.caffeinemc.mods.sodium.client.world.biome.LevelBiomeSlice;
import net.minecraft.client.renderer.block.BlockAndTintGetter;

/** A copy of the blocks around one chunk section, read while meshing. */
public class LevelSlice implements BlockAndTintGetter {
    private final LevelBiomeSlice biomeSlice = new LevelBiomeSlice();
}
