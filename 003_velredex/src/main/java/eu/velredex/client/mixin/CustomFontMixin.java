/*
 * Replaces the class_11719 argument of class_327.method_72732 on entry with whatever
 * CustomFont.select returns, so the rest of the method works with that value.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.CustomFont;

import net.minecraft.class_11719;
import net.minecraft.class_327;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_327.class)
public class CustomFontMixin {
	@ModifyVariable(method = "method_72732", at = @At("HEAD"), argsOnly = true)
	private class_11719 customFont(class_11719 font) {
		return CustomFont.select(font);
	}
}
