/*
 * Lets PackColors replace the base fog color that vanilla's fog environment returns, choosing a
 * key from the fluid the camera is in.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import eu.velredex.client.sky.PackColors;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FogRenderer.class)
public class PaletteFogMixin {
    @ModifyExpressionValue(method = "computeFogColor", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/fog/environment/FogEnvironment;getBaseColor(Lnet/minecraft/client/multiplayer/ClientLevel;Lnet/minecraft/client/Camera;IF)Lorg/joml/Vector3fc;"))
    private Vector3fc color(Vector3fc original, Camera camera, float partialTick) {
        FogType type = camera.getFluidInCamera();
        // Water maps to "underwater", lava to "underlava", and no fluid or atmospheric fog to
        // "fog". Any other type yields null and keeps the vanilla color.
        String key = type == FogType.WATER ? "underwater" : type == FogType.LAVA ? "underlava" : type == FogType.NONE || type == FogType.ATMOSPHERIC ? "fog" : null;
        // The vanilla float RGB is packed into an ARGB int with alpha 1 for PackColors, and the
        // returned color's low 24 bits are unpacked back into a vector.
        return key == null ? original : ARGB.vector3fFromRGB24(PackColors.environment(key, camera, partialTick, ARGB.colorFromFloat(1.0F, original.x(), original.y(), original.z())));
    }
}
