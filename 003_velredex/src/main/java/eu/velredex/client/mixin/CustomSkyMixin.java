/*
 * Hooks methods of class_9975 so that SkyVisibility can hide parts by key and SkyCanvas can draw
 * replacements. At the tail of method_74926, field_63097 is passed through PackColors.environment
 * and SkyCanvas.extract receives field_63091. SkyCanvas.draw runs at the start of method_62307 and
 * at the end of method_62312. method_62305 is skipped once SkyCanvas.drawn() reports true.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.sky.PackColors;
import eu.velredex.client.sky.SkyCanvas;
import eu.velredex.client.sky.SkyVisibility;

import net.minecraft.class_12076;
import net.minecraft.class_12131;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9975.class)
public class CustomSkyMixin {
	@Inject(method = "method_62303", at = @At("HEAD"), cancellable = true)
	private void sun(float brightness, class_4587 pose, CallbackInfo ci) {
		// The original body is skipped when "sun_moon" is hidden or when celestial returns true;
		// because || short-circuits, celestial is called only while the part is visible.
		if (!SkyVisibility.visible("sun_moon") || SkyCanvas.celestial("sun", 0, pose, brightness)) ci.cancel();
	}

	@Inject(method = "method_62304", at = @At("HEAD"), cancellable = true)
	private void moon(class_12131 phase, float brightness, class_4587 pose, CallbackInfo ci) {
		// Uses the same rule as the sun, passing the index from method_75261 instead of 0.
		if (!SkyVisibility.visible("sun_moon") || SkyCanvas.celestial("moon_phases", phase.method_75261(), pose, brightness)) ci.cancel();
	}

	@Inject(method = "method_74926", at = @At("TAIL"))
	private void extract(class_638 level, float delta, class_4184 camera, class_12076 state, CallbackInfo ci) {
		// The current field_63097 is passed in, so environment can hand it back unchanged.
		state.field_63097 = PackColors.environment("sky", camera, delta, state.field_63097);
		SkyCanvas.extract(level, camera, delta, state.field_63091);
	}

	@Inject(method = "method_62307", at = @At("HEAD"))
	private void sky(CallbackInfo ci) { SkyCanvas.draw(); }

	@Inject(method = "method_62312", at = @At("TAIL"))
	private void end(CallbackInfo ci) { SkyCanvas.draw(); }

	@Inject(method = "method_62302", at = @At("HEAD"), cancellable = true)
	private void skyDisc(CallbackInfo ci) { if (!SkyVisibility.visible("visible_sky")) ci.cancel(); }

	@Inject(method = "method_62310", at = @At("HEAD"), cancellable = true)
	private void stars(CallbackInfo ci) { if (!SkyVisibility.visible("stars")) ci.cancel(); }

	@Inject(method = "method_62306", at = @At("HEAD"), cancellable = true)
	private void sunrise(CallbackInfo ci) { if (!SkyVisibility.visible("sunrise")) ci.cancel(); }

	@Inject(method = "method_62305", at = @At("HEAD"), cancellable = true)
	private void horizon(CallbackInfo ci) { if (!SkyVisibility.visible("visible_sky") || SkyCanvas.drawn()) ci.cancel(); }
}
