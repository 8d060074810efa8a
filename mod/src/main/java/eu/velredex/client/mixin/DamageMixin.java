/*
 * After the client finishes handling each damage event packet, passes the damaged entity id and
 * the source cause id on to PixoClient.confirmedDamage.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class DamageMixin {
	@Inject(method = "handleDamageEvent", at = @At("TAIL"))
	private void damage(ClientboundDamageEventPacket packet, CallbackInfo ci) {
		PixoClient.confirmedDamage(packet.entityId(), packet.sourceCauseId());
	}
}
