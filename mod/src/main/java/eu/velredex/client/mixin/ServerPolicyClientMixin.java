/*
 * Hooks the client packet listener so that policy payloads go to ServerPolicy instead of vanilla
 * handling, and the stored policy is dropped when the connection closes.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.network.ServerPolicy;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Receives the server policy payload and clears it when the connection closes. */
@Mixin(ClientPacketListener.class)
public class ServerPolicyClientMixin {
    @Inject(method = "handleCustomPayload", at = @At("HEAD"), cancellable = true)
    private void policy(CustomPacketPayload payload, CallbackInfo ci) {
        // Cancelling stops vanilla from processing the policy payload any further. Other payload
        // types pass through untouched.
        if (payload instanceof ServerPolicy.Payload p) { ServerPolicy.receive(p.json()); ci.cancel(); }
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void clear(CallbackInfo ci) { ServerPolicy.clear(); }
}
