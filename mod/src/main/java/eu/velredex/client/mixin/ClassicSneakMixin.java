/*
 * Restores the old sneak camera: after each camera tick the eye height is set to the standing
 * height, lowered by only 0.08 while crouching, when the old animations option and its sneak
 * setting are on.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public class ClassicSneakMixin {
    @Shadow private Entity entity;
    @Shadow private float eyeHeight;
    @Shadow private float eyeHeightOld;

    @Inject(method = "tick", at = @At("TAIL"))
    private void classicSneak(CallbackInfo ci) {
        if (!PixoClient.on("old_animations") || !PixoClient.bool("old_animations", "sneak") || !(entity instanceof Player player)) return;
        // Swimming, elytra flight, sleeping and any pose other than standing or crouching keep the
        // vanilla eye height.
        if (player.isSwimming() || player.isFallFlying() || player.isSleeping() || player.getPose() != Pose.STANDING && player.getPose() != Pose.CROUCHING) return;
        float height = player.getEyeHeight(Pose.STANDING) - (player.isCrouching() ? 0.08f : 0);
        eyeHeight = height;
        // Setting both current and previous values removes the smooth transition, so the camera
        // drops straight away.
        eyeHeightOld = height;
    }
}
