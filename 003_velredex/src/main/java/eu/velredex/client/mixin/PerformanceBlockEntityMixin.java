/*
 * Lets class_824.method_74348 return null before its body runs when the argument's method_11016
 * position is too far from field_63069 or ClientOcclusion.hidden reports it; every other call runs
 * the original method unchanged.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.ClientOcclusion;
import eu.velredex.client.performance.Performance;

import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_824.class)
public class PerformanceBlockEntityMixin {
    @Shadow private class_243 field_63069;

    @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true)
    private void distance(class_2586 block, float partial, class_11683.class_11792 overlay,
            CallbackInfoReturnable<class_11954> ci) {
        double limit = Performance.blockEntityDistanceSquared;
        // A limit of zero or less, or a null field_63069, skips the distance test; with a limit of
        // 4096, a method_19770 value of 5000 cancels while 4000 falls through to the occlusion
        // check.
        if (limit > 0 && field_63069 != null
                && block.method_11016().method_19770(field_63069) > limit) {
            ci.setReturnValue(null);
        } else if (ClientOcclusion.hidden(block, field_63069)) {
            ci.setReturnValue(null);
        }
    }
}
