/*
 * After method_49034 of class_634 has fully handled a class_8143 packet, passes the packet's
 * comp_1267 and comp_1269 to PixoClient.confirmedDamage.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.class_634;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class DamageMixin {
	@Inject(method = "method_49034", at = @At("TAIL"))
	private void damage(class_8143 packet, CallbackInfo ci) {
		PixoClient.confirmedDamage(packet.comp_1267(), packet.comp_1269());
	}
}
