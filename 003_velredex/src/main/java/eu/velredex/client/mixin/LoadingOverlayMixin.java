package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixoLoading;

import net.minecraft.class_1060;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_425.class)
public class LoadingOverlayMixin {
	@Shadow @Final private class_4011 field_17767;
	@Shadow private long field_17771;
	@Unique private final PixoLoading pixo$loading = new PixoLoading();

	@Inject(method = "method_18819", at = @At("TAIL"))
	private static void logo(class_1060 textures, CallbackInfo info) {
		PixoLoading.register(textures);
	}

	@Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
	private void render(class_332 g, int mouseX, int mouseY, float a, CallbackInfo ci) {
		pixo$loading.render(g, field_17767.method_18229(), field_17771, a);
		ci.cancel();
	}

	@Inject(method = "method_74218", at = @At("HEAD"), cancellable = true)
	private void ready(CallbackInfoReturnable<Boolean> info) {
		info.setReturnValue(true);
	}
}
