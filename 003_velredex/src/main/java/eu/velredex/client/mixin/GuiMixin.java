/*
 * Hooks several drawing methods of class_329 so the client's own HUD features can take over from
 * the game's drawing. Injections at the head cancel the game's drawing when an option is on. Tail
 * hooks draw the client's HUD, the screenshot preview and the saturation overlay after the game's
 * own drawing. Redirects swap single calls inside method_58477 and method_1736. Most branches read
 * options through PixoClient and the open screen through class_310.method_1551().field_1755, so
 * each branch is decided again on every call.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import eu.velredex.client.PixoClient;
import eu.velredex.client.hud.HudRenderer;
import eu.velredex.client.hud.PotionHud;
import eu.velredex.client.hud.SaturationOverlay;
import eu.velredex.client.screenshots.ScreenshotTools;
import eu.velredex.client.ui.CrosshairPreviewScreen;
import eu.velredex.client.ui.PixelScreen;
import eu.velredex.client.ui.ProfileCodeScreen;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_5498;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public class GuiMixin {
	/**
	 * method_1765 is skipped while potion_effects is on, except while PotionHud.rendering is set,
	 * which lets that call through.
	 */
	@Inject(method = "method_1765", at = @At("HEAD"), cancellable = true)
	private void effects(class_332 g, class_9779 t, CallbackInfo ci) {
		if (PixoClient.on("potion_effects") && !PotionHud.rendering) ci.cancel();
	}

	@Inject(method = "method_1753", at = @At("TAIL"))
	private void hudLayer(class_332 g, class_9779 t, CallbackInfo ci) {
		// In this mode the HUD is drawn whatever screen is open, and the screenshot preview is
		// skipped.
		if (PixoClient.hideHudForDebug()) {
			HudRenderer.render(g, false, -1, -1);
			return;
		}
		if (!(class_310.method_1551().field_1755 instanceof PixelScreen) && !(class_310.method_1551().field_1755 instanceof ProfileCodeScreen)) HudRenderer.render(g, false, -1, -1);
		if (!(class_310.method_1551().field_1755 instanceof class_408)) ScreenshotTools.preview(g);
	}

	/**
	 * Wraps each sprite draw in method_58477: the sprite is drawn as before, then its slot index
	 * is passed on. The index counts from the right edge, so with right at 100, x of 91 gives slot
	 * 0 and x of 83 gives slot 1.
	 */
	@Redirect(method = "method_58477", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V"))
	private void foodSlot(class_332 g, RenderPipeline pipeline, class_2960 sprite, int x, int y, int w, int h, class_332 same, class_1657 player, int baseY, int right) {
		g.method_52706(pipeline, sprite, x, y, w, h);
		SaturationOverlay.slot((right - x - 9) / 8, x, y);
	}

	@Inject(method = "method_58477", at = @At("TAIL"))
	private void saturation(class_332 g, class_1657 player, int y, int right, CallbackInfo ci) {
		if (!PixoClient.hideHudForDebug()) SaturationOverlay.render(g, player);
	}

	@Redirect(method = "method_1736", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V"))
	private void reticle(class_332 g, RenderPipeline pipeline, class_2960 sprite, int x, int y, int w, int h) {
		// While CrosshairPreviewScreen is open, the hud/crosshair sprite is not drawn at all;
		// other sprites still draw.
		if (class_310.method_1551().field_1755 instanceof CrosshairPreviewScreen && sprite.method_12832().equals("hud/crosshair")) return;
		if (!PixoClient.hideHudForDebug() && PixoClient.on("crosshair") && sprite.method_12832().equals("hud/crosshair")) {
			HudRenderer.crosshair(g);
			g.method_71048();
			return;
		}
		g.method_52706(pipeline, sprite, x, y, w, h);
	}

	/**
	 * Only the value method_1736 sees is changed; the options object itself is left as it is.
	 */
	@Redirect(method = "method_1736", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_315;method_31044()Lnet/minecraft/class_5498;"))
	private class_5498 camera(class_315 options) {
		return PixoClient.on("nametag") && PixoClient.bool("nametag", "crosshair") ? class_5498.field_26664 : options.method_31044();
	}

	@Inject(method = "method_55803", at = @At("HEAD"), cancellable = true)
	private void scoreboard(class_332 graphics, class_9779 tick, CallbackInfo ci) {
		if (PixoClient.on("scoreboard")) ci.cancel();
	}
}
