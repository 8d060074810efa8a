/*
 * Overrides time and weather values for the level the client has loaded, and leaves other levels
 * untouched. With "time" on, day time reads the configured number. With "weather" on, rain becomes
 * 0 or 1, and thunder is 1 only in "Thunder" mode. The injections run at RETURN and replace
 * whatever the original computed.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.class_1937;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public class WorldMixin {
    /**
     * A plain public method added to the level class, not an injection; with the override off, or
     * for other levels, it returns method_217 of method_8401.
     */
    public long dayTime() {
        class_1937 level = (class_1937) (Object) this;
        if (PixoClient.on("time") && level == class_310.method_1551().field_1687) {
            // The cast truncates the setting toward zero; for example, 6000.7 gives 6000.
            return (long) PixoClient.number("time", "time");
        }
        return level.method_8401().method_217();
    }

    @Inject(method = "method_8532", at = @At("RETURN"), cancellable = true)
    private void time(CallbackInfoReturnable<Long> cir) {
        if (PixoClient.on("time") && (Object) this == class_310.method_1551().field_1687) {
            cir.setReturnValue((long) PixoClient.number("time", "time"));
        }
    }

    @Inject(method = "method_8430", at = @At("RETURN"), cancellable = true)
    private void rain(float tick, CallbackInfoReturnable<Float> cir) {
        if (PixoClient.on("weather") && (Object) this == class_310.method_1551().field_1687) {
            // Any mode other than "Clear" gives full rain, so "Thunder" also rains.
            cir.setReturnValue(PixoClient.text("weather", "mode").equals("Clear") ? 0.0F : 1.0F);
        }
    }

    @Inject(method = "method_8478", at = @At("RETURN"), cancellable = true)
    private void thunder(float tick, CallbackInfoReturnable<Float> cir) {
        if (PixoClient.on("weather") && (Object) this == class_310.method_1551().field_1687) {
            cir.setReturnValue(PixoClient.text("weather", "mode").equals("Thunder") ? 1.0F : 0.0F);
        }
    }

}
