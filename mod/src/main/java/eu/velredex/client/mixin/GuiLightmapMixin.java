/*
 * Replaces the lightmap view that TextureSetup.singleTextureWithLightmap gets from
 * Lightmap.getTextureView with the view from NativeLightmapAccess.pixo$nativeView. Textures set up
 * this way reference that view instead.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.Lightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TextureSetup.class)
public class GuiLightmapMixin {
    @WrapOperation(method = "singleTextureWithLightmap", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/Lightmap;getTextureView()Lcom/mojang/blaze3d/textures/GpuTextureView;"))
    private static GpuTextureView guiLight(Lightmap lightmap, Operation<GpuTextureView> original) {
        // The original operation is never called. The cast throws ClassCastException for any
        // Lightmap that does not implement NativeLightmapAccess.
        return ((NativeLightmapAccess) lightmap).pixo$nativeView();
    }
}
