/*
 * Watches incoming sound packets and reports each shield-break sound to ShieldStatus with the
 * packet's world coordinates.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.shield.ShieldStatus;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports the position of vanilla shield-break sound packets. */
@Mixin(ClientPacketListener.class)
public class ShieldDisableEventMixin {
    /**
     * Injected at TAIL, so vanilla has already handled the sound before it is reported.
     */
    @Inject(method = "handleSoundEvent", at = @At("TAIL"))
    private void disabled(ClientboundSoundPacket packet, CallbackInfo ci) {
        // Matches the registered sound name exactly and ignores every other sound. The packet's x,
        // y and z give the place where the sound plays.
        if (packet.getSound().getRegisteredName().equals("minecraft:item.shield.break"))
            ShieldStatus.disabled(packet.getX(), packet.getY(), packet.getZ());
    }
}
