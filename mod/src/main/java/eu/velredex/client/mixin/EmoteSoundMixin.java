/*
 * Lets custom audio replace streamed sounds. Each stream request is offered first to MusicLibrary
 * and then to EmoteSounds, and the first non-null future is returned instead of the vanilla
 * stream. When both give null, the normal lookup runs. The looping flag is not passed to either
 * library.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.emotes.EmoteSounds;
import eu.velredex.client.ui.MusicLibrary;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public class EmoteSoundMixin {
	@Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
	private void stream(Identifier id, boolean looping, CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {
		CompletableFuture<AudioStream> stream = MusicLibrary.stream(id);
		if (stream == null) stream = EmoteSounds.stream(id);
		if (stream != null) cir.setReturnValue(stream);
	}
}
