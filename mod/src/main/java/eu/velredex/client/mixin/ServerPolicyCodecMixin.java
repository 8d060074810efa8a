/*
 * Makes the client decode the server policy channel with ServerPolicy's own codec instead of the
 * discarded-payload codec. The payload then arrives as a ServerPolicy.Payload, which
 * ServerPolicyClientMixin recognises.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.network.ServerPolicy;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DiscardedPayload.class)
public class ServerPolicyCodecMixin {
    @Inject(method = "codec", at = @At("HEAD"), cancellable = true)
    private static void policy(Identifier id, int max, CallbackInfoReturnable<StreamCodec> ci) {
        // Every other channel identifier falls through to the vanilla codec.
        if (ServerPolicy.CHANNEL.equals(id)) ci.setReturnValue(ServerPolicy.CODEC);
    }
}
