/*
 * Chooses the glyph source that method_73148 of class_378 returns for a class_11720.
 * NameEffectGlyph gets the first chance. Otherwise a ContentIconGlyph source is used only when
 * comp_4588 gives "velredex" and "content_icons" and comp_4589 gives "velredex" and a matching
 * name. Every other input falls through to the original method.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.ContentIconGlyph;
import eu.velredex.client.render.NameEffectGlyph;

import net.minecraft.class_11603;
import net.minecraft.class_11719;
import net.minecraft.class_378;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_378.class)
public class ContentIconFontMixin {
	@Inject(method = "method_73148", at = @At("HEAD"), cancellable = true)
	private void cosmetic(class_11719.class_11720 font, CallbackInfoReturnable<class_11603> ci) {
		class_11603 effect = NameEffectGlyph.source(font);
		if (effect != null) {
			ci.setReturnValue(effect);
			return;
		}
		// The regex bounds the name: "chroma/star_2" passes, but "Star" or a 65-character name
		// does not.
		if (!font.comp_4588().method_12836().equals("velredex")
			|| !font.comp_4588().method_12832().equals("content_icons")
			|| !font.comp_4589().method_12836().equals("velredex")
			|| !font.comp_4589().method_12832().matches("(chroma/)?[a-z0-9_]{1,64}")) return;
		// "chroma/star_2" becomes source("star_2", true), and "star_2" becomes source("star_2",
		// false).
		ci.setReturnValue(ContentIconGlyph.source(font.comp_4589().method_12832().replaceFirst("^chroma/", ""),
			font.comp_4589().method_12832().startsWith("chroma/")));
	}
}
