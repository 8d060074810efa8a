/*
 * Wraps method_51759 of class_8557 in two ways. The open call for CustomFont.FILE is served from
 * the font bundled on the classpath. The whole method is also wrapped so that CustomFont.prepared
 * learns whether loading that entry succeeded. For other entries only the exception handling
 * differs.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.ui.CustomFont;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_390;
import net.minecraft.class_8557;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_8557.class)
public class CustomFontFileMixin {
	@WrapMethod(method = "method_51759")
	private class_390 checkFont(class_3300 resources, Operation<class_390> original) throws IOException {
		// custom is computed before the original call, so both the success branch and the failure
		// branch can use it.
		boolean custom = ((class_8557) (Object) this).comp_1524().method_45138("font/").equals(CustomFont.FILE);
		try {
			class_390 provider = original.call(resources);
			if (custom) CustomFont.prepared(true);
			return provider;
		} catch (Exception e) {
			if (custom) CustomFont.prepared(false);
			// Runtime exceptions are rethrown as they are; any other exception is wrapped in the
			// declared IOException.
			if (e instanceof RuntimeException runtime) throw runtime;
			throw new IOException(e);
		}
	}

	@WrapOperation(method = "method_51759", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3300;open(Lnet/minecraft/class_2960;)Ljava/io/InputStream;"))
	private InputStream localFont(class_3300 resources, class_2960 id, Operation<InputStream> original) throws IOException {
		// Every id other than CustomFont.FILE goes through the normal open call.
		if (!CustomFont.FILE.equals(id)) return original.call(resources, id);
		// getResourceAsStream returns null when the resource is absent; the IOException thrown
		// then reaches checkFont, which reports prepared(false).
		InputStream bundled = CustomFontFileMixin.class.getResourceAsStream("/assets/velredex/font/pixonixfont.ttf");
		if (bundled == null) throw new IOException("Missing bundled Pixonixfont");
		return bundled;
	}
}
