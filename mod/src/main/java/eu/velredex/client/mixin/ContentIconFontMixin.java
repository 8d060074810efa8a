/*
 * Serves custom glyph sources for sprite-font lookups. Name-effect sources are tried first. Fonts
 * matching the velredex content-icon pattern get a ContentIconGlyph source, and anything else
 * falls through to the normal lookup.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.ContentIconGlyph;
import eu.velredex.client.render.NameEffectGlyph;

import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.network.chat.FontDescription;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FontManager.class)
public class ContentIconFontMixin {
	@Inject(method = "getSpriteFont", at = @At("HEAD"), cancellable = true)
	private void cosmetic(FontDescription.AtlasSprite font, CallbackInfoReturnable<GlyphSource> ci) {
		GlyphSource effect = NameEffectGlyph.source(font);
		if (effect != null) {
			ci.setReturnValue(effect);
			return;
		}
		// Handled only for the velredex:content_icons atlas with a velredex sprite whose path is 1
		// to 64 lowercase letters, digits or underscores, optionally prefixed with chroma/.
		if (!font.atlasId().getNamespace().equals("velredex")
				|| !font.atlasId().getPath().equals("content_icons")
				|| !font.spriteId().getNamespace().equals("velredex")
				|| !font.spriteId().getPath().matches("(chroma/)?[a-z0-9_]{1,64}")) return;
		// chroma/star becomes icon id star with the chroma flag set, while a plain star gives the
		// same id with the flag cleared.
		ci.setReturnValue(ContentIconGlyph.source(font.spriteId().getPath().replaceFirst("^chroma/", ""),
				font.spriteId().getPath().startsWith("chroma/")));
	}
}
