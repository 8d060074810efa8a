/*
 * Hands MusicManager ticking over to MenuMusic while MenuMusic is active. pixo$menuMusic remembers
 * whether the previous tick was in that mode. As a result, the game's music is stopped once on
 * entering and MenuMusic.stop runs once on leaving, and every tick in between is cancelled.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.MenuMusic;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public abstract class MenuMusicMixin {
	@Shadow public abstract void stopPlaying();
	@Unique private boolean pixo$menuMusic;

	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void pixo$music(CallbackInfo info) {
		if (MenuMusic.active()) {
			if (!pixo$menuMusic) stopPlaying();
			pixo$menuMusic = true;
			MenuMusic.tick();
			info.cancel();
		} else if (pixo$menuMusic) {
			pixo$menuMusic = false;
			MenuMusic.stop();
		}
	}
}
