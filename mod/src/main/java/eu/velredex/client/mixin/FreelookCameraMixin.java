/*
 * Camera setup reads the entity's view yaw and pitch through PixoClient, which can swap in the
 * free-look angles, and while the free-look transition runs, the distance passed to getMaxZoom is
 * multiplied by the camera distance factor.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Freelook: the camera looks along the free look and, in the transition, slides out from the head. */
@Mixin(Camera.class)
public class FreelookCameraMixin {
    @ModifyExpressionValue(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getViewYRot(F)F"))
    private float yaw(float yaw) { return PixoClient.freeYaw(yaw); }

    @ModifyExpressionValue(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getViewXRot(F)F"))
    private float pitch(float pitch) { return PixoClient.freePitch(pitch); }

    @ModifyArg(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"))
    private float distance(float distance) {
        // Outside the transition the distance passes through unchanged.
        return PixoClient.freelookTransition() ? distance * PixoClient.cameraDistance() : distance;
    }
}
