/*
 * Hands album art from the media reader thread to the render thread. update stores the newest
 * Base64 string in PENDING, and draw takes it, decodes it into a texture registered under one
 * fixed id, and blits it. latest suppresses repeats so an unchanged cover is not re-decoded.
 */
package eu.velredex.client.media;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public final class MediaArtwork {
	private static final Identifier ID = Identifier.fromNamespaceAndPath("velredex", "spotify/cover");
	private static final AtomicReference<String> PENDING = new AtomicReference<>();
	private static volatile String latest = "";
	private static boolean loaded;
	private static int width;
	private static int height;

	public static void update(String encoded) {
		// Oversized payloads are treated as empty, which clears the cover.
		if (encoded.length() > 100_000) encoded = "";
		if (!encoded.equals(latest)) {
			latest = encoded;
			PENDING.set(encoded);
		}
	}

	public static boolean draw(GuiGraphicsExtractor g, int x, int y, int size) {
		// getAndSet(null) makes each queued payload decode at most once.
		String encoded = PENDING.getAndSet(null);
		if (encoded != null) {
			TextureManager manager = Minecraft.getInstance().getTextureManager();
			// The old texture is released first, and loaded stays false unless the new decode
			// succeeds.
			if (loaded) manager.release(ID);
			loaded = false;
			try {
				byte[] bytes = Base64.getDecoder().decode(encoded);
				// At least 24 bytes are required: the first eight must equal a fixed constant, and
				// the width and height are big-endian ints at offsets 16 and 20, each limited to 1
				// to 128.
				if (bytes.length >= 24 && ByteBuffer.wrap(bytes).getLong() == -8552249625308161526L) {
					int w = ByteBuffer.wrap(bytes, 16, 4).getInt();
					int h = ByteBuffer.wrap(bytes, 20, 4).getInt();
					if (w > 0 && h > 0 && w <= 128 && h <= 128) {
						NativeImage image = NativeImage.read(bytes);
						width = image.getWidth();
						height = image.getHeight();
						manager.register(ID, new DynamicTexture(() -> "Spotify album cover", image));
						loaded = true;
					}
				}
			} catch (Exception ignored) {}
		}
		// The whole image is scaled into a size-by-size square.
		if (loaded) g.blit(RenderPipelines.GUI_TEXTURED, ID, x, y, 0, 0, size, size, width, height, width, height);
		return loaded;
	}

	private MediaArtwork() {}
}
