/*
 * When the "weather" setting is on, answers the call early with field_60956 for certain sounds,
 * based on the "mode" text, instead of letting the original method run. Rain sounds are caught
 * only in "Clear" mode, and the thunder sound in both "Clear" and "Rain"; any other sound or mode
 * runs the original.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1144.class)
public class WeatherSoundMixin {
    @Inject(method = "method_4873", at = @At("HEAD"), cancellable = true)
    private void weather(class_1113 sound, CallbackInfoReturnable<class_1140.class_11518> ci) {
        if (!PixoClient.on("weather")) return;
        String path = sound.method_4775().method_12832();
        String mode = PixoClient.text("weather", "mode");
        // && binds tighter than ||, so this reads as (rain and Clear) or (thunder and Clear or
        // Rain).
        if (path.startsWith("weather.rain") && mode.equals("Clear") || path.equals("entity.lightning_bolt.thunder")
                && (mode.equals("Clear") || mode.equals("Rain"))) {
            ci.setReturnValue(class_1140.class_11518.field_60956);
        }
    }
}
