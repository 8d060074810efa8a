/*
 * Lets PackLightmap stand in for the lightmap. Each light-texture update first passes it the frame
 * delta and the current red block-light flicker, and the texture getter returns PackLightmap's
 * view whenever it has one.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.textures.GpuTextureView;

import eu.velredex.client.sky.PackLightmap;

import net.minecraft.client.renderer.Lightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Lightmap.class)
public class CustomLightmapMixin {
	@Shadow private float blockLightRedFlicker;

	@Inject(method = "updateLightTexture", at = @At("HEAD"))
	private void update(float delta, CallbackInfo ci) { PackLightmap.update(delta, blockLightRedFlicker); }

	@Inject(method = "getTextureView", at = @At("HEAD"), cancellable = true)
	private void texture(CallbackInfoReturnable<GpuTextureView> cir) {
		GpuTextureView view = PackLightmap.view();
		// A null view leaves the getter to return the vanilla texture.
		if (view != null) cir.setReturnValue(view);
	}
}
