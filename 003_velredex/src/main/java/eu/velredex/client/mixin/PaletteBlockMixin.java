/*
 * Lets PackColors override the tint that class_324.method_1697 computes for a block state,
 * position and tint index, before the vanilla computation runs.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.sky.PackColors;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_324.class)
public class PaletteBlockMixin {
	@Inject(method = "method_1697(Lnet/minecraft/class_2680;Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;I)I", at = @At("HEAD"), cancellable = true)
	private void color(class_2680 state, class_1920 level, class_2338 position, int tintIndex, CallbackInfoReturnable<Integer> callback) {
		// A null result means no override, and vanilla runs; any non-null value, even 0, is
		// returned and the vanilla computation is skipped.
		Integer color = PackColors.block(level, position, state, tintIndex);
		if (color != null) callback.setReturnValue(color);
	}
}
