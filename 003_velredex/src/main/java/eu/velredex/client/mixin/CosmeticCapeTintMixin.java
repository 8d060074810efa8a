/*
 * Computes a tint at the start of each method_62110 call on class_9950 and keeps it in pixo$color.
 * pixo$tint exposes that value through CosmeticTint, so readers see the result of the most recent
 * call.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.CosmeticTint;

import net.minecraft.class_10055;
import net.minecraft.class_9950;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9950.class)
public class CosmeticCapeTintMixin implements CosmeticTint {
	/**
	 * -1 means no tint.
	 */
	@Unique private int pixo$color = -1;

	@Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("HEAD"))
	private void tint(class_10055 state, CallbackInfo ci) {
		CapeRenderState c = (CapeRenderState) state;
		// The tint is -1 when comp_1627 is null or its cape key is not in the chroma set;
		// otherwise it is a rainbow color from the cosmetic time.
		pixo$color = state.field_53520.comp_1627() != null
			&& c.pixo$chroma().contains(CosmeticColors.capeKey(state.field_53520.comp_1627().comp_3627()))
			? CosmeticColors.rainbow(c.pixo$cosmeticTime()) : -1;
	}

	@Override public int pixo$tint() { return pixo$color; }
}
