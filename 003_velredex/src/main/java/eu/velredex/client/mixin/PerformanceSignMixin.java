/*
 * Hooks class_10529 in two places. A redirect sends the method_30880 width calls in method_65828
 * through a per-instance IdentityIntCache. A tail injection on method_74333 clears both text
 * fields of the filled class_11971 state when SignTextPerformance.hide says so. The cache fields
 * are private to this mixin and are touched only by the redirect.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.IdentityIntCache;
import eu.velredex.client.performance.Performance;
import eu.velredex.client.performance.SignTextPerformance;
import eu.velredex.client.ui.TextCache;

import java.util.function.ToIntFunction;

import net.minecraft.class_10529;
import net.minecraft.class_11683;
import net.minecraft.class_11971;
import net.minecraft.class_243;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Caches sign line widths and hides sign text beyond the configured distance. */
@Mixin(class_10529.class)
public class PerformanceSignMixin {
    @Unique private final IdentityIntCache<class_5481> pixo$signWidths = new IdentityIntCache<>(2048);
    @Unique private class_327 pixo$font;
    @Unique private ToIntFunction<class_5481> pixo$measure;

    @Redirect(method = "method_65828", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_30880(Lnet/minecraft/class_5481;)I"))
    private int pixo$measureSign(class_327 font, class_5481 line) {
        // With the setting off, every call goes straight to method_30880, neither reading nor
        // filling the cache.
        if (!Performance.signTextCache) return font.method_30880(line);

        // The bound method reference is rebuilt only when a different font object arrives, so
        // calls with the same font reuse one ToIntFunction instead of creating one per line.
        if (pixo$font != font) {
            pixo$font = font;
            pixo$measure = font::method_30880;
        }
        return pixo$signWidths.get(line, font, TextCache.generation(), pixo$measure);
    }

    @Inject(method = "method_74333(Lnet/minecraft/class_2625;Lnet/minecraft/class_11971;FLnet/minecraft/class_243;Lnet/minecraft/class_11683$class_11792;)V", at = @At("TAIL"))
    private void pixo$signDistance(class_2625 block, class_11971 state, float partial,
            class_243 camera, class_11683.class_11792 overlay,
            CallbackInfo ci) {
        double limit = Performance.signTextDistanceSquared;
        // A limit of zero or less, or a null camera, leaves the state as the original method built
        // it.
        if (limit <= 0 || camera == null) return;
        class_310 mc = class_310.method_1551();
        boolean scoping = mc.field_1724 != null && mc.field_1724.method_31550()
                && mc.field_1690.method_31044().method_31034();
        if (SignTextPerformance.hide(block.method_11016().method_19770(camera), limit, scoping)) {
            // This runs at TAIL, so the nulls overwrite whatever the original method set.
            state.field_62739 = null;
            state.field_62740 = null;
        }
    }
}
