/*
 * Runs before class_8711.method_56492 and answers the lookup for one channel, so policy payloads
 * have a codec and can reach ServerPolicyClientMixin as ServerPolicy.Payload.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.network.ServerPolicy;

import net.minecraft.class_2960;
import net.minecraft.class_8711;
import net.minecraft.class_9139;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Supplies the policy payload codec for the policy channel id.
@Mixin(class_8711.class)
public class ServerPolicyCodecMixin {
    @Inject(method = "method_56492", at = @At("HEAD"), cancellable = true)
    private static void policy(class_2960 id, int max, CallbackInfoReturnable<class_9139> ci) {
        // Any other id falls through to the original lookup; for the policy channel the max
        // argument is not used.
        if (ServerPolicy.CHANNEL.equals(id)) ci.setReturnValue(ServerPolicy.CODEC);
    }
}
