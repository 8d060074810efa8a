/*
 * Scales the flying speed that Abilities.getFlyingSpeed returns for the local player when the
 * "fly_speed" setting is on. The factor comes from MovementRules.flightMultiplier, given the
 * player's game mode, flight permission, flying state, sprint state and the configured multiplier.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.MovementRules;

import net.minecraft.world.entity.player.Abilities;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Abilities.class)
public class FlySpeedMixin {
    @Inject(method = "getFlyingSpeed", at = @At("RETURN"), cancellable = true)
    private void creativeFlight(CallbackInfoReturnable<Float> callback) {
        Minecraft client = Minecraft.getInstance();
        // An identity check against the local player's abilities leaves every other Abilities
        // instance alone. A null player also returns early.
        if (client.player == null || (Object) this != client.player.getAbilities() || !PixoClient.on("fly_speed")) {
            return;
        }
        Abilities abilities = client.player.getAbilities();
        float multiplier = MovementRules.flightMultiplier(true, client.player.isCreative(), abilities.mayfly, abilities.flying, client.player.isSprinting(), PixoClient.number("fly_speed", "multiplier"));
        // The factor multiplies the speed already computed, so 0.05 with a factor of 2 returns
        // 0.1.
        callback.setReturnValue(callback.getReturnValue() * multiplier);
    }
}
