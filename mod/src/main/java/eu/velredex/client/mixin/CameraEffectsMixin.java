/*
 * Adjusts camera effects in GameRenderer under the camera_effects feature: the view bobbing mode
 * (Vanilla, Minimal or Off), instant FOV changes and a scaled hurt tilt. Bobbing is handled in two
 * places, once where the bob option is read in extractOptions and again inside bobView itself. The
 * FOV hook writes the shadowed modifier fields directly.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class CameraEffectsMixin {
    /**
     * Shadowed so the FOV hook can overwrite both the current and the previous modifier, which
     * leaves nothing to interpolate between.
     */
    @Shadow private float fovModifier;
    @Shadow private float oldFovModifier;

    @WrapOperation(method = "extractOptions",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;"))
    private Object bobSetting(OptionInstance<?> option, Operation<Object> original) {
        // Only reads of the bobView option are intercepted; every other OptionInstance read in
        // extractOptions goes to the original call.
        if (PixoClient.on("camera_effects") && option == Minecraft.getInstance().options.bobView()) {
            String mode = PixoClient.text("camera_effects", "bobbing");
            // Off returns false and any other non-Vanilla mode, such as Minimal, returns true,
            // overriding the player's own setting; Vanilla falls through to the stored value.
            if (!mode.equals("Vanilla")) return !mode.equals("Off");
        }
        return original.call(option);
    }

    @ModifyExpressionValue(method = "tickFov",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;getFieldOfViewModifier(ZF)F"))
    private float transitions(float target) {
        // With transitions off, setting both the old and the current modifier to the target each
        // tick makes the FOV jump straight to its new value.
        if (PixoClient.on("camera_effects") && !PixoClient.bool("camera_effects", "transitions")) {
            oldFovModifier = target;
            fovModifier = target;
        }
        return target;
    }

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void bob(CameraRenderState state, PoseStack pose, CallbackInfo ci) {
        // Off skips the whole bob transform.
        if (PixoClient.on("camera_effects") && PixoClient.text("camera_effects", "bobbing").equals("Off")) ci.cancel();
    }

    @ModifyExpressionValue(method = "bobView", at = @At(value = "FIELD",
            target = "Lnet/minecraft/client/renderer/state/level/CameraEntityRenderState;bob:F"))
    private float amount(float amount) {
        // Minimal keeps a fifth of the bob amount; for example, 0.5 becomes 0.1.
        return PixoClient.on("camera_effects") && PixoClient.text("camera_effects", "bobbing").equals("Minimal")
                ? amount * 0.2F : amount;
    }

    @ModifyArg(method = "bobHurt",
            at = @At(value = "INVOKE", target = "Lcom/mojang/math/Axis;rotationDegrees(F)Lorg/joml/Quaternionf;", ordinal = 2),
            index = 0)
    private float damage(float angle) {
        // Scales the angle of the third rotationDegrees call in bobHurt (ordinal 2) by the hurt
        // setting as a percentage: 100 keeps it, 50 halves it and 0 removes it.
        return PixoClient.on("camera_effects") ? angle * (float) (PixoClient.number("camera_effects", "hurt") / 100.0) : angle;
    }
}
