/*
 * Overrides the elytra texture lookup in WingsLayer when an avatar's render state asks to preserve
 * wings, taking the texture from the skin saved in that state.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.CapeRenderState;

import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WingsLayer.class)
public class CapeWingsMixin {
    @Inject(method = "getPlayerElytraTexture", at = @At("HEAD"), cancellable = true)
    private static void original(HumanoidRenderState state, CallbackInfoReturnable<Identifier> cir) {
        // States that are not avatar states, or do not have the flag set, fall through to the
        // vanilla lookup.
        if (state instanceof AvatarRenderState avatar && ((CapeRenderState) avatar).pixo$preserveWings()) {
            PlayerSkin original = ((CapeRenderState) avatar).pixo$originalSkin();
            // The saved skin's elytra texture wins, else its cape texture if the state shows
            // capes, else null. For example, a cape with no elytra and showCape false yields null.
            // The saved skin must be non-null whenever the flag is set.
            cir.setReturnValue(original.elytra() != null ? original.elytra().texturePath()
                    : original.cape() != null && avatar.showCape ? original.cape().texturePath() : null);
        }
    }
}
