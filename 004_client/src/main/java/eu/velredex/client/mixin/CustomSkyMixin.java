/*
 * Lets each vanilla sky part be hidden by a visibility setting, or handled by the custom sky
 * canvas instead. At the head of render the canvas is prepared. After vanilla extracts the sky
 * state, the sky color goes through the pack color lookup and the canvas receives the level,
 * camera, tick and sun angle. The canvas draws at the head of the sun, moon and stars pass, and
 * after the End sky. The sun, moon and dark disc are cancelled when their part is hidden or when
 * the canvas reports it covered them.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;

import eu.velredex.client.sky.PackColors;
import eu.velredex.client.sky.SkyCanvas;
import eu.velredex.client.sky.SkyVisibility;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.MoonPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Wraps the vanilla sky draw calls: each sky part can be hidden, and the custom sky
 *  canvas draws on top of or in place of the vanilla parts. */
@Mixin(SkyRenderer.class)
public class CustomSkyMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void pixo$prepare(CallbackInfo ci) {
        // Runs before every other hook in the frame's render, so the canvas starts each frame from
        // a fresh state before draw or drawn() are used.
        SkyCanvas.prepare();
    }

    @Inject(method = "renderSun", at = @At("HEAD"), cancellable = true)
    private void pixo$sun(RenderPass pass, float alpha, PoseStack pose, CallbackInfo ci) {
        // celestial returning true is treated as the canvas having drawn the sun itself, so
        // vanilla's sun is skipped; the sun always uses frame 0.
        if (!SkyVisibility.visible("sun_moon") || SkyCanvas.celestial(pass, "sun", 0, pose, alpha)) {
            ci.cancel();
        }
    }

    @Inject(method = "renderMoon", at = @At("HEAD"), cancellable = true)
    private void pixo$moon(RenderPass pass, MoonPhase phase, float alpha, PoseStack pose, CallbackInfo ci) {
        // The vanilla moon phase index selects the frame within "moon_phases", so each phase can
        // have its own image.
        if (!SkyVisibility.visible("sun_moon") || SkyCanvas.celestial(pass, "moon_phases", phase.index(), pose, alpha)) {
            ci.cancel();
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void pixo$extract(ClientLevel level, float tick, Camera camera, SkyRenderState skyState, CallbackInfo ci) {
        // Packs vanilla's float sky color into an opaque ARGB int and passes it as the fallback to
        // the pack color lookup.
        int rgb = PackColors.environment("sky", camera, tick, ARGB.colorFromFloat(1f, skyState.skyColor.x(), skyState.skyColor.y(), skyState.skyColor.z()));
        // Writes the resolved color back into the state, so later sky drawing uses it instead of
        // vanilla's value.
        skyState.skyColor = ARGB.vector3fFromRGB24(rgb);
        // Runs at TAIL, so sunAngle already holds the value vanilla extracted for this frame.
        SkyCanvas.extract(level, camera, tick, skyState.sunAngle);
    }

    /** The custom sky draws at the start of renderSunMoonAndStars. */
    @Inject(method = "renderSunMoonAndStars", at = @At("HEAD"))
    private void pixo$sky(RenderPass pass, PoseStack pose, float stars, float sunBrightness,
            float moonBrightness, MoonPhase phase, float shaderStarBrightness,
            float gameTimeInMilliseconds, CallbackInfo ci) {
        SkyCanvas.draw(pass);
    }

    /** The End sky draws its own path, so the custom sky draws after it. */
    @Inject(method = "renderEndSky", at = @At("TAIL"))
    private void pixo$endCustom(RenderPass pass, CallbackInfo ci) {
        SkyCanvas.draw(pass);
    }

    @Inject(method = "renderSkyDisc", at = @At("HEAD"), cancellable = true)
    private void pixo$skyDisc(CallbackInfo ci) {
        // Uses the same "visible_sky" key as the dark disc, so one setting hides both.
        if (!SkyVisibility.visible("visible_sky")) ci.cancel();
    }

    @Inject(method = "renderStars", at = @At("HEAD"), cancellable = true)
    private void pixo$stars(CallbackInfo ci) {
        if (!SkyVisibility.visible("stars")) ci.cancel();
    }

    @Inject(method = "renderSunriseAndSunset", at = @At("HEAD"), cancellable = true)
    private void pixo$sunrise(CallbackInfo ci) {
        if (!SkyVisibility.visible("sunrise")) ci.cancel();
    }

    @Inject(method = "renderDarkDisc", at = @At("HEAD"), cancellable = true)
    private void pixo$horizon(CallbackInfo ci) {
        // The dark disc is also hidden when the custom sky has drawn.
        if (!SkyVisibility.visible("visible_sky") || SkyCanvas.drawn()) ci.cancel();
    }
}
