/*
 * Hooks TrueType font loading so the font at CustomFont.FILE is read from the mod's own classpath
 * resources rather than the resource manager, and so CustomFont learns whether that load
 * succeeded. The whole load call is wrapped to report the outcome, while the stream open inside it
 * is redirected only for the exact custom font id.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.font.GlyphProvider;

import eu.velredex.client.ui.CustomFont;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.gui.font.providers.TrueTypeGlyphProviderDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TrueTypeGlyphProviderDefinition.class)
public class CustomFontFileMixin {
	@WrapMethod(method = "load")
	private GlyphProvider checkFont(ResourceManager resources, Operation<GlyphProvider> original) throws IOException {
		// The definition's location is compared with a font/ prefix added, so only the definition
		// pointing at CustomFont.FILE counts as custom.
		boolean custom = ((TrueTypeGlyphProviderDefinition) (Object) this).location()
				.withPrefix("font/").equals(CustomFont.FILE);
		try {
			GlyphProvider provider = original.call(resources);
			// Success is reported only after the original load returns, so a failure partway
			// through is never recorded as prepared.
			if (custom) CustomFont.prepared(true);
			return provider;
		} catch (Exception e) {
			if (custom) CustomFont.prepared(false);
			// Runtime exceptions pass through unchanged, and checked ones are wrapped so the
			// method still declares only IOException.
			if (e instanceof RuntimeException runtime) throw runtime;
			throw new IOException(e);
		}
	}

	@WrapOperation(
			method = "load",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/resources/ResourceManager;open(Lnet/minecraft/resources/Identifier;)Ljava/io/InputStream;")
	)
	private InputStream localFont(ResourceManager resources, Identifier id, Operation<InputStream> original) throws IOException {
		// Any other file opens normally through the resource manager.
		if (!CustomFont.FILE.equals(id)) return original.call(resources, id);
		InputStream bundled = CustomFontFileMixin.class.getResourceAsStream("/assets/velredex/font/pixonixfont.ttf");
		// A missing bundled file throws instead of handing null to the font loader.
		if (bundled == null) throw new IOException("Missing bundled Pixonixfont");
		return bundled;
	}
}
