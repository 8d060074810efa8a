package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.PixoEntityState;

import net.minecraft.class_10042;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_922.class)
public class LivingRendererMixin {
	@Inject(method = "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V", at = @At("HEAD"), cancellable = true)
	private void transition(class_10042 state, class_4587 matrices, class_11659 orders, class_12075 camera, CallbackInfo info) {
		if (((PixoEntityState) state).pixo$self() && class_310.method_1551().field_1755 == null && PixoClient.freelookCamera() && PixoClient.cameraDistance() < .35F) info.cancel();
	}

	@Inject(method = "method_4055(Lnet/minecraft/class_1309;D)Z", at = @At("HEAD"), cancellable = true)
	private void name(class_1309 entity, double distance, CallbackInfoReturnable<Boolean> info) {
		class_310 mc = class_310.method_1551();
		if (PixoClient.on("nametag") && PixoClient.bool("nametag", "self") && entity == mc.field_1724 && !mc.field_1690.method_31044().method_31034() && !mc.field_1690.field_1842) info.setReturnValue(true);
	}
}
