/*
 * Exposes SoundManager's private soundEngine, so code can reach the engine and then, through
 * MenuSoundEngineAccess, its channel map.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface MenuSoundManagerAccess {
	@Accessor("soundEngine")
	SoundEngine pixo$engine();
}
