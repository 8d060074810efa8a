/*
 * Routes sky rendering through the sky pack classes. SkyVisibility switches individual parts off,
 * SkyCanvas may draw the sun, the moon and a canvas of its own, and PackColors can change the sky
 * colour. Render-state extraction hands SkyCanvas the level, camera, delta and sun angle. The
 * canvas is then drawn at the start of the sun, moon and stars pass and after the End sky.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.sky.PackColors;
import eu.velredex.client.sky.SkyCanvas;
import eu.velredex.client.sky.SkyVisibility;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.MoonPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
public class CustomSkyMixin {
	@Inject(method = "renderSun", at = @At("HEAD"), cancellable = true)
	private void sun(float brightness, PoseStack pose, CallbackInfo ci) {
		// Vanilla's sun is skipped when sun_moon is hidden or when SkyCanvas.celestial returns
		// true for sun at frame 0.
		if (!SkyVisibility.visible("sun_moon") || SkyCanvas.celestial("sun", 0, pose, brightness)) ci.cancel();
	}

	@Inject(method = "renderMoon", at = @At("HEAD"), cancellable = true)
	private void moon(MoonPhase phase, float brightness, PoseStack pose, CallbackInfo ci) {
		if (!SkyVisibility.visible("sun_moon")
				|| SkyCanvas.celestial("moon_phases", phase.index(), pose, brightness)) ci.cancel();
	}

	@Inject(method = "extractRenderState", at = @At("TAIL"))
	private void extract(ClientLevel level, float delta, Camera camera, SkyRenderState state, CallbackInfo ci) {
		// Runs at TAIL, so the colour vanilla just computed is handed to PackColors and replaced
		// by its result.
		state.skyColor = PackColors.environment("sky", camera, delta, state.skyColor);
		SkyCanvas.extract(level, camera, delta, state.sunAngle);
	}

	@Inject(method = "renderSunMoonAndStars", at = @At("HEAD"))
	private void sky(CallbackInfo ci) {
		SkyCanvas.draw();
	}

	@Inject(method = "renderEndSky", at = @At("TAIL"))
	private void end(CallbackInfo ci) {
		SkyCanvas.draw();
	}

	@Inject(method = "renderSkyDisc", at = @At("HEAD"), cancellable = true)
	private void skyDisc(CallbackInfo ci) {
		if (!SkyVisibility.visible("visible_sky")) ci.cancel();
	}

	@Inject(method = "renderStars", at = @At("HEAD"), cancellable = true)
	private void stars(CallbackInfo ci) {
		if (!SkyVisibility.visible("stars")) ci.cancel();
	}

	@Inject(method = "renderSunriseAndSunset", at = @At("HEAD"), cancellable = true)
	private void sunrise(CallbackInfo ci) {
		if (!SkyVisibility.visible("sunrise")) ci.cancel();
	}

	@Inject(method = "renderDarkDisc", at = @At("HEAD"), cancellable = true)
	private void horizon(CallbackInfo ci) {
		// The dark horizon disc is also skipped once SkyCanvas.drawn reports true.
		if (!SkyVisibility.visible("visible_sky") || SkyCanvas.drawn()) ci.cancel();
	}
}
