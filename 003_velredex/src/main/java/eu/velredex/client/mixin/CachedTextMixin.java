package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.ui.TextCache;

import net.minecraft.class_11247;
import net.minecraft.class_327;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_11247.class)
public class CachedTextMixin {
    /** Routes text preparation through the text cache. */
    @WrapOperation(method = "method_71837",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_71795(Lnet/minecraft/class_5481;FFIZZI)Lnet/minecraft/class_327$class_11465;"))
    private class_327.class_11465 prepare(class_327 font, class_5481 text, float x, float y, int color,
                                          boolean shadow, boolean transparent, int background,
                                          Operation<class_327.class_11465> original) {
        return TextCache.prepare(font, text, x, y, color, shadow, transparent, background);
    }
}
