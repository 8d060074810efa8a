/*
 * Stops the fallback's microphone just before the voice chat mod starts its microphone thread for
 * a connection. The hook runs at HEAD without cancelling, so the voice chat start then proceeds as
 * usual.
 */
package eu.velredex.client.mixin;

import de.maxhenkel.voicechat.voice.client.ClientVoicechat;
import de.maxhenkel.voicechat.voice.client.ClientVoicechatConnection;

import eu.velredex.client.social.VoiceFallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientVoicechat.class, remap = false)
public class VoiceFallbackConnectionMixin {
    @Inject(method = "startMicThread", at = @At("HEAD"), remap = false)
    private void pixo$releaseMicrophone(ClientVoicechatConnection connection, CallbackInfo ci) {
        VoiceFallback.stopMicrophone();
    }
}
