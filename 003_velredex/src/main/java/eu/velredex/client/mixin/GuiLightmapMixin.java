package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_11231;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_11231.class)
public class GuiLightmapMixin {
    @WrapOperation(method = "method_70902", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_765;method_71650()Lcom/mojang/blaze3d/textures/GpuTextureView;"))
    private static GpuTextureView guiLight(class_765 lightmap, Operation<GpuTextureView> original) {
        return ((NativeLightmapAccess) lightmap).pixo$nativeView();
    }
}
