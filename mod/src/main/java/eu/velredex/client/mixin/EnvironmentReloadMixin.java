/*
 * Ties the environment pack classes to the Minecraft client's lifecycle. An EnvironmentPack reload
 * listener is registered with the resource manager while the client is being constructed.
 * SkyCanvas and PackLightmap are closed when the client shuts down.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.sky.EnvironmentPack;
import eu.velredex.client.sky.PackLightmap;
import eu.velredex.client.sky.SkyCanvas;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class EnvironmentReloadMixin {
    @Shadow
    @Final
    private ReloadableResourceManager resourceManager;

    /**
     * Runs at the point in the constructor where a TextureManager is created, so one listener is
     * registered per client instance.
     */
    @Inject(method = "<init>", at = @At(value = "NEW", target = "Lnet/minecraft/client/renderer/texture/TextureManager;"))
    private void register(CallbackInfo callback) {
        resourceManager.registerReloadListener(new EnvironmentPack());
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void close(CallbackInfo callback) {
        // Runs at HEAD, so both are released before the rest of close executes.
        SkyCanvas.close();
        PackLightmap.close();
    }
}
