package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.ui.PixelGeometry;

import net.minecraft.class_11244;
import net.minecraft.class_11246;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_332.class)
public class GeometryBatchMixin {
    @WrapOperation(method = "method_70848", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11246;method_70919(Lnet/minecraft/class_11244;)V"))
    private void batch(class_11246 batcher, class_11244 geometry, Operation<Void> original) {
        original.call(batcher, PixelGeometry.replace(geometry));
    }
}
