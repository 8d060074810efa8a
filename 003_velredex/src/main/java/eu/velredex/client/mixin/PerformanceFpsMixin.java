/*
 * Adjusts the int returned by class_9919.method_61937: while field_1687 is null and field_1755 is
 * set, a result of exactly 60 becomes Performance.menuFps, and while method_1569 is false the
 * result is capped at Performance.unfocusedFps.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.Performance;

import net.minecraft.class_310;
import net.minecraft.class_9919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_9919.class)
public class PerformanceFpsMixin {
    @Inject(method = "method_61937", at = @At("RETURN"), cancellable = true)
    private void limit(CallbackInfoReturnable<Integer> ci) {
        class_310 mc = class_310.method_1551();
        int result = ci.getReturnValue();
        if (Performance.menuFps > 0 && mc.field_1687 == null
                && mc.field_1755 != null && result == 60) {
            result = Performance.menuFps;
        }
        if (Performance.unfocusedFps > 0 && !mc.method_1569()) {
            // Math.min never raises the value: with a cap of 30, 60 becomes 30 while 20 stays 20.
            result = Math.min(result, Performance.unfocusedFps);
        }
        ci.setReturnValue(result);
    }
}
