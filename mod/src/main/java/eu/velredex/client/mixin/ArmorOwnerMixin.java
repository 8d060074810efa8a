/*
 * After the game fills a player's render state, the injection stamps that state with the rendered
 * entity's UUID through the ArmorRenderState interface the state also implements, so later armor
 * drawing can tell whose armor it is.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.armor.ArmorRenderState;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Whose armor a player's render state carries, for Hide Armor's "applies to". */
@Mixin(AvatarRenderer.class)
public class ArmorOwnerMixin {
    /**
     * Runs at the tail so the owner is written after the game has filled the rest of the state.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void owner(Avatar entity, AvatarRenderState state, float delta, CallbackInfo ci) {
        ((ArmorRenderState) state).pixo$armorOwner(entity.getUUID());
    }
}
