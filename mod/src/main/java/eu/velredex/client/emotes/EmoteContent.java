/*
 * Loads emote assets asynchronously and caches the parsed result for each asset hash. request
 * resolves the descriptor and fetches its package through CosmeticAssetManager. On a single daemon
 * thread it then parses the animation, the optional geometry and every referenced sound into an
 * immutable Data. A failed load stays cached until its retry deadline in RETRY passes, and
 * finished futures are evicted to hold the cache near 32 entries. ready polls without blocking,
 * and clear empties both maps.
 */
package eu.velredex.client.emotes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.cosmetics.AssetDescriptor;
import eu.velredex.client.cosmetics.CosmeticAssetManager;
import eu.velredex.client.cosmetics.CosmeticPackage;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EmoteContent {
    public record Data(AssetDescriptor descriptor, EmoteAnimation animation, EmoteGeometry geometry, Map<String, byte[]> sounds) {}
    /**
     * One worker thread, so packages are parsed one at a time; it is a daemon so it does not keep
     * the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Velredex emote assets"); t.setDaemon(true); return t; });
    /**
     * Keyed by descriptor hash, so ids that share a hash share one load.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<Data>> CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> RETRY = new ConcurrentHashMap<>();
    public static CompletableFuture<Data> request(String id) {
        AssetDescriptor d = CosmeticAssetManager.descriptor(id); if (d == null || !d.type().equals("emote")) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown emote"));
        // A failed future is replaced only after its deadline; with no deadline recorded, the
        // default of Long.MAX_VALUE keeps it in place.
        CompletableFuture<Data> old = CACHE.get(d.hash()); if (old != null && old.isCompletedExceptionally() && System.currentTimeMillis() >= RETRY.getOrDefault(d.hash(), Long.MAX_VALUE)) { CACHE.remove(d.hash(), old); RETRY.remove(d.hash()); }
        // When the cache is full, evict one finished entry to make room
        if (CACHE.size() >= 32 && !CACHE.containsKey(d.hash())) for (Map.Entry<String, CompletableFuture<Data>> entry : CACHE.entrySet()) if (entry.getValue().isDone() && CACHE.remove(entry.getKey(), entry.getValue())) { RETRY.remove(entry.getKey()); break; }
        CompletableFuture<Data> result = CACHE.computeIfAbsent(d.hash(), h -> CosmeticAssetManager.request(d).thenApplyAsync(pack -> {
            // Any exception is wrapped in CompletionException, so the returned future completes
            // exceptionally with the original cause.
            try {
                EmoteAnimation animation = EmoteAnimation.parse(json(pack, "animation.json"), d.string("animation"), d.number("duration"));
                // Geometry is parsed only when the renderer's geometry flag is true, and its
                // texture size must match the descriptor's.
                EmoteGeometry geometry = d.renderer().has("geometry") && d.renderer().get("geometry").getAsBoolean() ? EmoteGeometry.parse(json(pack, "geometry.json")) : null;
                if (geometry != null && (geometry.textureWidth() != d.integer("textureWidth") || geometry.textureHeight() != d.integer("textureHeight"))) throw new IllegalArgumentException("Geometry texture size mismatch");
                Map<String, byte[]> sounds = new HashMap<>();
                // Each distinct effect is read only once, even when several cues use it.
                for (EmoteAnimation.Cue cue : animation.sounds()) if (!sounds.containsKey(cue.effect())) {
                    // Sounds must be Ogg files ("OggS" magic) of at most 4 MiB
                    byte[] bytes = pack.read("sounds/" + cue.effect() + ".ogg"); if (bytes.length < 4 || bytes.length > 4 << 20 || bytes[0] != 'O' || bytes[1] != 'g' || bytes[2] != 'g' || bytes[3] != 'S') throw new IllegalArgumentException("Bounded Ogg sound required"); sounds.put(cue.effect(), bytes);
                }
                // All sounds together must stay within 8 MiB.
                if (sounds.values().stream().mapToLong(b -> b.length).sum() > 8 << 20) throw new IllegalArgumentException("Emote sound budget");
                return new Data(d, animation, geometry, Map.copyOf(sounds));
            } catch (Exception e) { throw new CompletionException(e); }
        }, IO));
        // The deadline is set by the first call that sees the failure, so a load that fails
        // asynchronously starts its 30-second wait at the next request and not at the moment it
        // failed.
        if (result.isCompletedExceptionally()) RETRY.putIfAbsent(d.hash(), System.currentTimeMillis() + 30_000);
        return result;
    }
    /**
     * Rejects records over 2 MiB before decoding them as UTF-8 and parsing them as a JSON object.
     */
    private static JsonObject json(CosmeticPackage pack, String record) throws Exception { byte[] data = pack.read(record); if (data.length > 2 << 20) throw new IllegalArgumentException("Emote JSON limit"); return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject(); }
    /**
     * Starts the load if needed and returns null while it is still pending or after it has failed.
     */
    public static Data ready(String id) { CompletableFuture<Data> future = request(id); return future.isDone() && !future.isCompletedExceptionally() ? future.getNow(null) : null; }
    public static List<AssetDescriptor> all() { return CosmeticAssetManager.descriptors().stream().filter(d -> d.type().equals("emote")).sorted(Comparator.comparing(AssetDescriptor::name)).toList(); }
    /**
     * Loads already running still finish, but their futures are no longer held in the cache.
     */
    public static void clear() { CACHE.clear(); RETRY.clear(); }
    private EmoteContent() {}
}
