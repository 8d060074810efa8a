/*
 * Pushes fog far out while FogRenderer.setupFog runs, when "nofog" is on. The redirect replaces
 * the first read of environmentalStart and uses it as a hook to rewrite the whole FogData. It then
 * returns the possibly changed value.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Camera;
import net.minecraft.world.level.material.FogType;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.DeltaTracker;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(FogRenderer.class)
public class FogMixin {
    @Redirect(method = "setupFog", at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/fog/FogData;environmentalStart:F", opcode = Opcodes.GETFIELD, ordinal = 0))
    private float fog(FogData fog, Camera camera, int distance, DeltaTracker tick, float darkness, ClientLevel world) {
        if (!PixoClient.on("nofog")) {
            return fog.environmentalStart;
        }
        FogType camera_type = camera.getFluidInCamera();
        // No-fog and atmospheric camera states are always cleared. Any other fluid type keeps its
        // fog unless the "fluids" option is set.
        if (camera_type == FogType.NONE || camera_type == FogType.ATMOSPHERIC || PixoClient.bool("nofog", "fluids")) {
            fog.renderDistanceStart = 1_000_000f;
            fog.environmentalStart = 1_000_000f;
            // Each end is one past its start, so every range keeps a positive length.
            fog.renderDistanceEnd = 1_000_000f + 1;
            fog.environmentalEnd = 1_000_000f + 1;
            fog.cloudEnd = 1_000_000f + 1;
            fog.skyEnd = 1_000_000f + 1;
        }
        return fog.environmentalStart;
    }
}
