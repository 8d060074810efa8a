/*
 * Lets VoiceFallback take microphone audio first: when capture returns true for a frame, the voice
 * chat mod's own sendAudioPacket is skipped for that frame.
 */
package eu.velredex.client.mixin;

import de.maxhenkel.voicechat.voice.client.MicThread;

import eu.velredex.client.social.VoiceFallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MicThread.class, remap = false)
public class VoiceFallbackMicMixin {
    @Inject(method = "sendAudioPacket", at = @At("HEAD"), cancellable = true, remap = false)
    private void capture(short[] audio, boolean whispering, CallbackInfo ci) {
        if (VoiceFallback.capture((MicThread) (Object) this, audio)) ci.cancel();
    }
}
