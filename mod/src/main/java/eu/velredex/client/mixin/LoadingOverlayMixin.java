/*
 * Replaces the resource-loading overlay's drawing with PixoLoading. Its textures are registered
 * alongside the game's, and each frame the reload progress and fade-out start time go to a
 * PixoLoading instance held per overlay.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixoLoading;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LoadingOverlay.class)
public class LoadingOverlayMixin {
	@Shadow @Final private ReloadInstance reload;
	@Shadow private long fadeOutStart;
	@Unique private final PixoLoading pixo$loading = new PixoLoading();

	@Inject(method = "registerTextures", at = @At("TAIL"))
	private static void logo(TextureManager textures, CallbackInfo info) {
		PixoLoading.register(textures);
	}

	/**
	 * Cancelling at the head means none of the game's overlay is drawn, so PixoLoading alone shows
	 * progress and fading.
	 */
	@Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
	private void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float a, CallbackInfo ci) {
		pixo$loading.render(g, reload.getActualProgress(), fadeOutStart, a);
		ci.cancel();
	}

	@Inject(method = "isReadyToFadeOut", at = @At("HEAD"), cancellable = true)
	private void ready(CallbackInfoReturnable<Boolean> info) {
		// Always returns true, so the overlay never waits on the game's own readiness check before
		// fading.
		info.setReturnValue(true);
	}
}
