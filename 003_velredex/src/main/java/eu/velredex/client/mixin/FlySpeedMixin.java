package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.MovementRules;

import net.minecraft.class_1656;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1656.class)
public class FlySpeedMixin {
    @Inject(method = "method_7252", at = @At("RETURN"), cancellable = true)
    private void creativeFlight(CallbackInfoReturnable<Float> callback) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || this != client.field_1724.method_31549() || !PixoClient.on("fly_speed")) {
            return;
        }
        class_1656 abilities = client.field_1724.method_31549();
        float multiplier = MovementRules.flightMultiplier(true, client.field_1724.method_68878(), abilities.field_7478, abilities.field_7479, client.field_1724.method_5624(), PixoClient.number("fly_speed", "multiplier"));
        callback.setReturnValue(callback.getReturnValue() * multiplier);
    }
}
