package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.performance.Performance;

import net.minecraft.class_2394;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_702.class)
public class ParticleMixin {
	@Inject(method = "method_3056", at = @At("HEAD"), cancellable = true)
	private void density(class_2394 options, double x, double y, double z, double vx, double vy, double vz, CallbackInfoReturnable<class_703> callback) {
		if (!Performance.allowParticle(x, y, z)) { callback.setReturnValue(null); return; }
		if (PixoClient.on("particles") && Math.random() * 100 >= PixoClient.number("particles", "density")) callback.setReturnValue(null);
	}

	@Inject(method = "method_3056", at = @At("RETURN"))
	private void size(class_2394 options, double x, double y, double z, double vx, double vy, double vz, CallbackInfoReturnable<class_703> callback) {
		if (PixoClient.on("particles") && callback.getReturnValue() != null) callback.getReturnValue().method_3087((float) PixoClient.number("particles", "size"));
	}
}
