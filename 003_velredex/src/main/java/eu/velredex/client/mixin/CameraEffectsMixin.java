/*
 * Adjusts view effects in class_757 under camera_effects. The bobbing mode decides what the
 * bobbing option reads as, whether method_3186 runs and how strongly it bobs. Turning transitions
 * off snaps two fields to their target. The hurt percent scales one rotation in method_3198. With
 * the module off, every hook passes the vanilla value through.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.PixoClient;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_7172;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public class CameraEffectsMixin {
    @Shadow
    private float field_4019;

    @Shadow
    private float field_3999;

    /** Overrides the view bobbing option according to the configured bobbing mode. */
    @WrapOperation(
        method = {"method_3188", "method_3172"},
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_7172;method_41753()Ljava/lang/Object;"
        )
    )
    private Object bobSetting(class_7172<?> option, Operation<Object> original) {
        // Only the option from method_42448() is overridden; other options read in these methods
        // pass through. Vanilla reads the real value, Off gives false, and any other mode, Minimal
        // included, gives true so that amount() can scale it.
        if (!PixoClient.on("camera_effects") || option != class_310.method_1551().field_1690.method_42448()) {
            return original.call(option);
        }
        String mode = PixoClient.text("camera_effects", "bobbing");
        return mode.equals("Vanilla") ? original.call(option) : !mode.equals("Off");
    }

    @ModifyExpressionValue(
        method = "method_3199",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_742;method_3118(ZF)F")
    )
    private float transitions(float target) {
        if (PixoClient.on("camera_effects") && !PixoClient.bool("camera_effects", "transitions")) {
            // Writes the value method_3118 returned into both fields, so no gap is left between
            // them.
            field_3999 = target;
            field_4019 = target;
        }
        return target;
    }

    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void bob(class_4587 matrices, float delta, CallbackInfo ci) {
        // Off also skips method_3186 entirely, in case it is reached by a path other than the
        // option above.
        if (PixoClient.on("camera_effects") && PixoClient.text("camera_effects", "bobbing").equals("Off")) ci.cancel();
    }

    @ModifyExpressionValue(
        method = "method_3186",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11902;method_74204(F)F")
    )
    private float amount(float amount) {
        // Minimal keeps a fifth of the bobbing: an amount of 1.0 becomes 0.2.
        return PixoClient.on("camera_effects") && PixoClient.text("camera_effects", "bobbing").equals("Minimal") ? amount * 0.2F : amount;
    }

    @ModifyArg(
        method = "method_3198",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7833;rotationDegrees(F)Lorg/joml/Quaternionf;", ordinal = 2),
        index = 0
    )
    private float damage(float angle) {
        // hurt is a percentage applied to the third rotationDegrees angle: 50 halves it, 0 removes
        // it and 200 doubles it.
        return PixoClient.on("camera_effects") ? angle * (float) (PixoClient.number("camera_effects", "hurt") / 100.0) : angle;
    }
}
