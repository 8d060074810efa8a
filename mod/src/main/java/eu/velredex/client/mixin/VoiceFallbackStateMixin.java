/*
 * Adjusts two voice chat player-state queries while the fallback reports ready. canEnable is
 * forced true and isDisconnected is forced false, so the voice chat state treats the fallback as a
 * live connection.
 */
package eu.velredex.client.mixin;

import de.maxhenkel.voicechat.gui.onboarding.OnboardingManager;
import de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager;

import eu.velredex.client.social.VoiceFallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClientPlayerStateManager.class, remap = false)
public class VoiceFallbackStateMixin {
    @Inject(method = "canEnable", at = @At("HEAD"), cancellable = true, remap = false)
    private void available(CallbackInfoReturnable<Boolean> ci) {
        // During onboarding the original canEnable answer is kept even when the fallback is ready.
        if (VoiceFallback.ready() && !OnboardingManager.isOnboarding()) ci.setReturnValue(true);
    }

    @Inject(method = "isDisconnected", at = @At("HEAD"), cancellable = true, remap = false)
    private void connected(CallbackInfoReturnable<Boolean> ci) {
        if (VoiceFallback.ready()) ci.setReturnValue(false);
    }
}
