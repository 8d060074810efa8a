package eu.velredex.client.mixin;

import eu.velredex.client.sky.EnvironmentPack;
import eu.velredex.client.sky.PackLightmap;
import eu.velredex.client.sky.SkyCanvas;

import net.minecraft.class_310;
import net.minecraft.class_3304;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class EnvironmentReloadMixin {
    @Shadow
    @Final
    private class_3304 field_1745;

    @Inject(method = "<init>", at = @At(value = "NEW", target = "Lnet/minecraft/class_1060;"))
    private void register(CallbackInfo callback) {
        field_1745.method_14477(new EnvironmentPack());
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void close(CallbackInfo callback) {
        SkyCanvas.close();
        PackLightmap.close();
    }
}
