/*
 * Replaces the color that method_62185 gets from class_11400.method_71654 with one from
 * PackColors.environment, choosing the setting name from the camera's class_5636 type.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import eu.velredex.client.sky.PackColors;

import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_758.class)
public class PaletteFogMixin {
	@ModifyExpressionValue(method = "method_62185", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11400;method_71654(Lnet/minecraft/class_638;Lnet/minecraft/class_4184;IF)I"))
	private int color(int original, class_4184 camera, float delta) {
		class_5636 type = camera.method_19334();
		// field_27886 maps to "underwater", field_27885 to "underlava", and both field_27888 and
		// field_60563 to "fog"; any other type gives null, and the original color is kept without
		// calling PackColors.
		String setting = type == class_5636.field_27886 ? "underwater" : type == class_5636.field_27885 ? "underlava" : type == class_5636.field_27888 || type == class_5636.field_60563 ? "fog" : null;
		return setting == null ? original : PackColors.environment(setting, camera, delta, original);
	}
}
