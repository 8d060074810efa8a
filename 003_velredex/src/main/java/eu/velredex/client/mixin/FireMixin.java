/*
 * Lowers, squashes and recolours what class_4603.method_23070 draws when the "low_fire" setting is
 * on. A matrix push at HEAD and a pop at RETURN bracket the whole method, so the offset and scale
 * apply only to that draw. The push happens whatever the setting, which keeps the pair balanced.
 * The colour call inside is redirected to the configured colour and opacity.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import net.minecraft.class_1058;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4603.class)
public class FireMixin {
    @Inject(method = "method_23070", at = @At("HEAD"))
    private static void before(class_4587 stack, class_4597 consumers, class_1058 sprite, CallbackInfo callback) {
        stack.method_22903();
        if (PixoClient.on("low_fire")) {
            // The offset is negated, so a positive setting moves the overlay down.
            stack.method_22904(0, -PixoClient.number("low_fire", "offset"), 0);
            // Only Y is scaled; a height of 0.5 halves the vertical size.
            stack.method_22905(1, (float) PixoClient.number("low_fire", "height"), 1);
        }
    }

    @Inject(method = "method_23070", at = @At("RETURN"))
    private static void after(class_4587 stack, class_4597 consumers, class_1058 sprite, CallbackInfo callback) {
        stack.method_22909();
    }

    @Redirect(method = "method_23070", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4588;method_22915(FFFF)Lnet/minecraft/class_4588;"))
    private static class_4588 color(class_4588 buffer, float red, float green, float blue, float alpha) {
        if (!PixoClient.on("low_fire")) {
            return buffer.method_22915(red, green, blue, alpha);
        }
        int color = Colors.parse(PixoClient.text("low_fire", "color"));
        // The colour is read as packed RGB, one byte per channel, and opacity as a percentage, so
        // 60 becomes alpha 0.6. The original colour and alpha arguments are ignored.
        return buffer.method_22915(((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F, (float) PixoClient.number("low_fire", "opacity") / 100F);
    }
}
