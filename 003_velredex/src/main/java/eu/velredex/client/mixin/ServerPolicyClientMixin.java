/*
 * Intercepts incoming payloads on class_634. A ServerPolicy.Payload has its JSON passed to
 * ServerPolicy.receive and is handled no further; any other payload goes through unchanged.
 * method_47658 clears the stored policy at its start.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.network.ServerPolicy;

import net.minecraft.class_634;
import net.minecraft.class_8710;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class ServerPolicyClientMixin {
    @Inject(method = "method_11152", at = @At("HEAD"), cancellable = true)
    private void policy(class_8710 payload, CallbackInfo ci) {
        if (payload instanceof ServerPolicy.Payload p) {
            ServerPolicy.receive(p.json());
            // Cancelling keeps the original handler from also processing the policy payload.
            ci.cancel();
        }
    }

    @Inject(method = "method_47658", at = @At("HEAD"))
    private void clear(CallbackInfo ci) {
        ServerPolicy.clear();
    }
}
