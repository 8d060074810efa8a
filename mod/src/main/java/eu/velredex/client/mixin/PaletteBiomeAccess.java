/*
 * Accessor mixin that reads a Biome's climateSettings field through pixo$climate(), returning its
 * Biome.ClimateSettings.
 */
package eu.velredex.client.mixin;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Biome.class)
public interface PaletteBiomeAccess {
	@Accessor("climateSettings")
	Biome.ClimateSettings pixo$climate();
}
