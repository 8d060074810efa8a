/*
 * Draws a 24 by 24 pack icon, using a cached texture or else a grey placeholder while it queues
 * one download on a two-thread daemon pool. The worker fetches the icon URL, decodes it with
 * PackImageDecoder.thumbnail and passes the pixels to the client through Minecraft's execute. The
 * upload, registration and the cache bookkeeping run there. The three collections are used only in
 * draw and in those client tasks, never by the workers.
 */
package eu.velredex.client.packs;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Downloads Modrinth resource-pack icons into 24px textures on a small background pool. */
public final class PackIcons {
	/**
	 * Insertion-ordered so the oldest icon is evicted first once more than 64 are held.
	 */
	private static final Map<String, Identifier> CACHE = new LinkedHashMap<>();
	private static final Set<String> PENDING = new LinkedHashSet<>();
	/**
	 * Next allowed attempt time in nanoTime per pack id, at most 128 ids.
	 */
	private static final Map<String, Long> RETRY = new LinkedHashMap<>();
	private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "Modrinth icons"); t.setDaemon(true); return t; });
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	public static void draw(GuiGraphicsExtractor g, ModrinthPacks.Pack pack, int x, int y) {
		Identifier id = CACHE.get(pack.id());
		if (id != null) { g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0F, 0F, 24, 24, 24, 24, 24, 24); return; }
		g.fill(x, y, x + 24, y + 24, 0xFF36333D);
		// The id must be letters and digits only because it becomes part of the texture path.
		// PENDING.add comes last, so an id is only marked when every other check passes, and an id
		// already in flight is rejected.
		if (pack.icon().isEmpty() || !pack.id().matches("[A-Za-z0-9]+") || PENDING.size() >= 32
				|| System.nanoTime() < RETRY.getOrDefault(pack.id(), 0L) || !PENDING.add(pack.id())) return;
		IO.execute(() -> {
			try {
				URI uri = URI.create(pack.icon());
				// Returning here still reaches the finally block, which sets the retry delay.
				if (!ModrinthPacks.trustedDownload(uri)) return;
				HttpResponse<InputStream> response = HTTP.send(
						HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(8)).build(),
						HttpResponse.BodyHandlers.ofInputStream());
				byte[] bytes;
				try (InputStream input = response.body()) {
					if (response.statusCode() != 200) return;
					// Reading one byte past the limit detects a body over 1,000,000 bytes without
					// reading the rest.
					bytes = input.readNBytes(1_000_001);
					if (bytes.length > 1_000_000) return;
				}
				int[] pixels = PackImageDecoder.thumbnail(bytes);
				Minecraft.getInstance().execute(() -> {
					Identifier textureId = Identifier.fromNamespaceAndPath("velredex",
							"modrinth/" + pack.id().toLowerCase(Locale.ROOT));
					try (NativeImage image = new NativeImage(24, 24, false)) {
						for (int py = 0; py < 24; py++) for (int px = 0; px < 24; px++)
							image.setPixel(px, py, pixels[py * 24 + px]);
						DynamicTexture texture = new DynamicTexture("Resource pack icon", 24, 24, false);
						RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture.getTexture(), image);
						Minecraft.getInstance().getTextureManager().register(textureId, texture);
						CACHE.put(pack.id(), textureId);
						// Evicts the oldest entry and releases its texture so the registered
						// textures stay bounded.
						if (CACHE.size() > 64) {
							Iterator<String> old = CACHE.keySet().iterator();
							String name = old.next();
							Minecraft.getInstance().getTextureManager().release(CACHE.get(name));
							old.remove(); PENDING.remove(name);
						}
					}
				});
			} catch (Exception ignored) {
			} finally {
				// Runs after every outcome, including early returns and exceptions; a pack with no
				// cached texture waits 30 s before its next attempt.
				Minecraft.getInstance().execute(() -> {
					PENDING.remove(pack.id());
					if (!CACHE.containsKey(pack.id())) {
						RETRY.put(pack.id(), System.nanoTime() + 30_000_000_000L);
						if (RETRY.size() > 128) {
							Iterator<String> old = RETRY.keySet().iterator();
							old.next(); old.remove();
						}
					} else RETRY.remove(pack.id());
				});
			}
		});
	}
	private PackIcons() {}
}
