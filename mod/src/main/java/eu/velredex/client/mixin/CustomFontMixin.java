/*
 * Replaces the font description at the start of each glyph-source lookup with whatever
 * CustomFont.select returns for it, so that one method decides the font before the lookup runs.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.CustomFont;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FontDescription;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Font.class)
public class CustomFontMixin {
	@ModifyVariable(method = "getGlyphSource", at = @At("HEAD"), argsOnly = true)
	private FontDescription customFont(FontDescription font) {
		return CustomFont.select(font);
	}
}
