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

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Downloads Modrinth resource-pack icons into 24px textures on a small background pool. */
public final class PackIcons {
	private static final Map<String, class_2960> CACHE = new LinkedHashMap<>();
	private static final Set<String> PENDING = new LinkedHashSet<>();
	private static final Map<String, Long> RETRY = new LinkedHashMap<>();
	private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "Modrinth icons"); t.setDaemon(true); return t; });
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	public static void draw(class_332 g, ModrinthPacks.Pack pack, int x, int y) {
		class_2960 id = CACHE.get(pack.id());
		if (id != null) { g.method_25302(class_10799.field_56883, id, x, y, 0F, 0F, 24, 24, 24, 24, 24, 24); return; }
		g.method_25294(x, y, x + 24, y + 24, 0xFF36333D);
		if (pack.icon().isEmpty() || !pack.id().matches("[A-Za-z0-9]+") || PENDING.size() >= 32
				|| System.nanoTime() < RETRY.getOrDefault(pack.id(), 0L) || !PENDING.add(pack.id())) return;
		IO.execute(() -> {
			try {
				URI uri = URI.create(pack.icon());
				if (!ModrinthPacks.trustedDownload(uri)) return;
				HttpResponse<InputStream> response = HTTP.send(
						HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(8)).build(),
						HttpResponse.BodyHandlers.ofInputStream());
				byte[] bytes;
				try (InputStream input = response.body()) {
					if (response.statusCode() != 200) return;
					bytes = input.readNBytes(1_000_001);
					if (bytes.length > 1_000_000) return;
				}
				int[] pixels = PackImageDecoder.thumbnail(bytes);
				class_310.method_1551().execute(() -> {
					class_2960 textureId = class_2960.method_60655("velredex",
							"modrinth/" + pack.id().toLowerCase(Locale.ROOT));
					try (class_1011 image = new class_1011(24, 24, false)) {
						for (int py = 0; py < 24; py++) for (int px = 0; px < 24; px++)
							image.method_61941(px, py, pixels[py * 24 + px]);
						class_1043 texture = new class_1043("Resource pack icon", 24, 24, false);
						RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture.method_68004(), image);
						class_310.method_1551().method_1531().method_4616(textureId, texture);
						CACHE.put(pack.id(), textureId);
						if (CACHE.size() > 64) {
							Iterator<String> old = CACHE.keySet().iterator();
							String name = old.next();
							class_310.method_1551().method_1531().method_4615(CACHE.get(name));
							old.remove(); PENDING.remove(name);
						}
					}
				});
			} catch (Exception ignored) {
			} finally {
				class_310.method_1551().execute(() -> {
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
