/*
 * Gives the player cape model a per-frame tint. Before each animation setup it picks a rainbow
 * colour when the drawn cape's key is in the state's chroma set, and it exposes the result through
 * CosmeticTint.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.CosmeticTint;

import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerCapeModel.class)
public class CosmeticCapeTintMixin implements CosmeticTint {
	/**
	 * -1 means no tint. It is reassigned in every setupAnim, so it reflects the last avatar set up
	 * on this model.
	 */
	@Unique private int pixo$color = -1;

	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("HEAD"))
	private void tint(AvatarRenderState state, CallbackInfo ci) {
		CapeRenderState c = (CapeRenderState) state;
		// A player without a cape always gets -1.
		pixo$color = state.skin.cape() != null
				&& c.pixo$chroma().contains(CosmeticColors.capeKey(state.skin.cape().texturePath()))
				? CosmeticColors.rainbow(c.pixo$cosmeticTime())
				: -1;
	}

	@Override public int pixo$tint() { return pixo$color; }
}
