/*
 * Layers client effects onto frame rendering by hooking four calls in class_757.method_3192 and
 * the exits of method_3196 and method_3188. Friend notifications are drawn right after class_374's
 * pass, and the blur radius is scaled by MenuEffects. A MenuEffects blur follows the hud pass. The
 * returned field of view gets a zoom factor, and motion blur runs when method_3188 returns.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.MotionBlur;
import eu.velredex.client.ui.FriendNotifications;
import eu.velredex.client.ui.MenuEffects;

import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_374;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public class GameRendererMixin {
    @Redirect(method = "method_3192", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_374;method_1996(Lnet/minecraft/class_332;)V"))
    private void friendNotifications(class_374 manager, class_332 graphics) {
        // The original call still runs first, so notifications are drawn after whatever class_374
        // draws.
        manager.method_1996(graphics);
        FriendNotifications.render(graphics);
    }

    @Redirect(method = "method_3192", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_315;method_57703()I"))
    private int blurRadius(class_315 options) {
        // With no field_1687 the radius is left as configured. Otherwise it is scaled and rounded,
        // so 5 at 0.5 gives Math.round(2.5) = 3.
        return class_310.method_1551().field_1687 == null ? options.method_57703() : Math.round(options.method_57703() * MenuEffects.blurAmount());
    }

    @Redirect(method = "method_3192", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_329;method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V"))
    private void hudAndBlur(class_329 hud, class_332 graphics, class_9779 tick) {
        hud.method_1753(graphics, tick);
        // Blur runs only after the hud pass has drawn.
        MenuEffects.blur(graphics, tick.method_60638());
    }

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void fov(class_4184 camera, float tick_delta, boolean changing_fov, CallbackInfoReturnable<Float> callback) {
        // Multiplies whatever method_3196 returned, so a multiplier of 1 leaves the field of view
        // unchanged and 0.25 cuts it to a quarter.
        callback.setReturnValue((float) (callback.getReturnValue() * PixoClient.zoomMultiplier()));
    }

    @Inject(method = "method_3188", at = @At("RETURN"))
    private void motion(class_9779 tick, CallbackInfo callback) {
        MotionBlur.render();
    }
}
