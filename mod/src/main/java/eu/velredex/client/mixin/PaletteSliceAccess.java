/*
 * Accessor interface that reads the private biomeSlice field of Sodium's LevelSlice, giving other
 * code the biome snapshot of the slice being built.
 */
package eu.velredex.client.mixin;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.biome.LevelBiomeSlice;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes Sodium's per-chunk-slice biome snapshot. */
@Mixin(value = LevelSlice.class, remap = false)
public interface PaletteSliceAccess {
    @Accessor("biomeSlice")
    LevelBiomeSlice pixo$biomes();
}
