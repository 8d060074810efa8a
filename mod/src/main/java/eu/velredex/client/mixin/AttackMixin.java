/*
 * At the head of MultiPlayerGameMode.attack, hands the target to PixoClient.attack before vanilla
 * handles it. The call is neither cancelled nor altered, and this runs for every attack that goes
 * through this method.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public class AttackMixin {
    @Inject(method = "attack", at = @At("HEAD"))
    private void attack(Player player, Entity target, CallbackInfo ci) { PixoClient.attack(target); }
}
