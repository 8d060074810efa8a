/*
 * Makes the voice chat key handler's connection check return true whenever the fallback reports
 * ready. If the fallback isn't ready, the original check runs and its result is kept.
 */
package eu.velredex.client.mixin;

import de.maxhenkel.voicechat.voice.client.KeyEvents;

import eu.velredex.client.social.VoiceFallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = KeyEvents.class, remap = false)
public class VoiceFallbackKeysMixin {
    @Inject(method = "checkConnected", at = @At("HEAD"), cancellable = true, remap = false)
    private void connected(CallbackInfoReturnable<Boolean> ci) {
        if (VoiceFallback.ready()) ci.setReturnValue(true);
    }
}
