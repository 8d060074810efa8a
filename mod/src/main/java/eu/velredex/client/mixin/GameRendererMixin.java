package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.MotionBlur;
import eu.velredex.client.ui.MenuEffects;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public class GameRendererMixin {
	@Redirect(method = "extractOptions", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Options;getMenuBackgroundBlurriness()I"))
	private int blurRadius(Options options) {
		// With no world the configured blur is kept. In-world it is scaled by
		// MenuEffects.blurAmount() and rounded, so 5 times 0.5 gives 2.5, which rounds to 3.
		return Minecraft.getInstance().level == null ? options.getMenuBackgroundBlurriness() : Math.round(options.getMenuBackgroundBlurriness() * MenuEffects.blurAmount());
	}

	@Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
	private void fov(Camera camera, float tick, boolean useFovSetting, CallbackInfoReturnable<Float> ci) {
		// Every FOV result is multiplied, so a multiplier of 1 leaves it unchanged and values
		// below 1 narrow the view.
		ci.setReturnValue((float) (ci.getReturnValue() * PixoClient.zoomMultiplier()));
	}

	@Inject(method = "renderLevel", at = @At("RETURN"))
	private void motion(DeltaTracker tick, CallbackInfo ci) {
		// Called at the return of renderLevel, after the world has been rendered.
		MotionBlur.render();
	}
}
