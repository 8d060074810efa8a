/*
 * Routes three static color lookups of class_1163 through PackColors.standard under the keys
 * "grass", "foliage" and "water", before vanilla computes them.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.sky.PackColors;

import net.minecraft.class_1163;
import net.minecraft.class_1920;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1163.class)
public class PaletteColorsMixin {
	@Inject(method = "method_4962", at = @At("HEAD"), cancellable = true)
	private static void grass(class_1920 level, class_2338 position, CallbackInfoReturnable<Integer> callback) {
		// A non-null Integer short-circuits the vanilla method with that color, while null lets it
		// run unchanged; the three handlers differ only in the key string.
		Integer color = PackColors.standard("grass", level, position);
		if (color != null) callback.setReturnValue(color);
	}

	@Inject(method = "method_4966", at = @At("HEAD"), cancellable = true)
	private static void foliage(class_1920 level, class_2338 position, CallbackInfoReturnable<Integer> callback) {
		Integer color = PackColors.standard("foliage", level, position);
		if (color != null) callback.setReturnValue(color);
	}

	@Inject(method = "method_4961", at = @At("HEAD"), cancellable = true)
	private static void water(class_1920 level, class_2338 position, CallbackInfoReturnable<Integer> callback) {
		Integer color = PackColors.standard("water", level, position);
		if (color != null) callback.setReturnValue(color);
	}
}
