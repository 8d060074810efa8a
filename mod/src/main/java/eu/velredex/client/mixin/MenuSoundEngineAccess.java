/*
 * Exposes SoundEngine's private instanceToChannel map, from each sound instance to its channel
 * handle, through a Mixin-generated getter.
 */
package eu.velredex.client.mixin;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.ChannelAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface MenuSoundEngineAccess {
	@Accessor("instanceToChannel")
	Map<SoundInstance, ChannelAccess.ChannelHandle> pixo$channels();
}
