/*
 * Substitutes a pack lightmap for vanilla's: whenever PackLightmap.view() returns a texture,
 * getTextureView returns it and skips the vanilla body, while a null result leaves vanilla's
 * texture in use.
 */
package eu.velredex.client.mixin;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import eu.velredex.client.sky.PackLightmap;

import net.minecraft.client.renderer.Lightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Lightmap.class)
public class CustomLightmapMixin {
    @Inject(method = "getTextureView", at = @At("HEAD"), cancellable = true)
    private void texture(CallbackInfoReturnable<GpuTextureView> returnable) {
        GpuTextureView texture = PackLightmap.view();
        if (texture != null) {
            returnable.setReturnValue(texture);
        }
    }
}
