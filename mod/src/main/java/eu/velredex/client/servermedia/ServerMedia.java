/*
 * Keeps two caches that the render thread reads. The first is a server index, loaded from disk by
 * initialize() and refreshed over HTTP on one background thread when tick() finds it due, with
 * answers per address cached beside it. The second is a map of images keyed by sha256: texture()
 * schedules a background load, the loader hands back a decoded image, and a later texture() call
 * uploads it. Cached files and downloads are both checked against the index's size and hash.
 * Failures back off exponentially, tick() sweeps images once a second, and close() stops the
 * thread and frees every texture.
 */
package eu.velredex.client.servermedia;

import com.mojang.blaze3d.platform.NativeImage;

import eu.velredex.client.PixoClient;
import eu.velredex.client.cosmetics.ContentTextures;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Server media: the index of server icons and banners, cached under {@code velredex/cache/server-media}, and its
 * sha256-checked images, downloaded when first drawn. The host is the system property
 * {@code velredex.servermedia.url} ({@code <url>/index.json}, {@code <url>/<asset path>}); unset, only what is
 * already cached is used.
 */
public final class ServerMedia {
    static final String PROPERTY = "velredex.servermedia.url";
    static final long INDEX_LIMIT = 8L << 20, STALE = 3_600_000L, PERIOD = 6 * STALE;
    public record Texture(Identifier id, int width, int height) {}
    /**
     * An index and its address cache are swapped together as one object, so a new index never
     * answers from the old one's results.
     */
    private record Lookup(ServerMediaIndex index, Map<String, Optional<ServerMediaIndex.Server>> found) {}
    private static final class Image {
        /**
         * decoded, working, disposed, retry and failures are written by the loader thread as well.
         * ready and used are handled by texture(), evict and dispose.
         */
        volatile NativeImage decoded; volatile boolean working, disposed; volatile long retry; volatile int failures;
        Texture ready; long used;
    }
    /**
     * A single daemon thread, so index fetches and image loads run one at a time and do not keep
     * the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Velredex server media"); t.setDaemon(true); return t; });
    /**
     * Redirects are not followed, so a redirect arrives with a status other than 200 and get()
     * rejects it.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).followRedirects(HttpClient.Redirect.NEVER).build();
    private static final Map<String, Image> IMAGES = new HashMap<>();
    private static volatile Lookup lookup = new Lookup(new ServerMediaIndex(List.of()), new ConcurrentHashMap<>());
    private static volatile Path cache;
    private static volatile boolean refreshing, closed;
    private static volatile long loaded, nextRefresh;
    private static volatile int failures;
    private static long nextSweep;

    public static void initialize(Path gameDirectory) {
        cache = gameDirectory.resolve("velredex/cache/server-media");
        Path file = cache.resolve("index.json");
        // The empty index goes in first, so a missing or damaged file leaves no matches and loaded
        // at 0, which counts as stale.
        use(new ServerMediaIndex(List.of()), 0L);
        // The file's modification time becomes loaded, so an old cached index is still fetched
        // again by requestRefresh.
        try { if (Files.isRegularFile(file) && Files.size(file) <= INDEX_LIMIT) use(ServerMediaIndex.parse(Files.readString(file)), Files.getLastModifiedTime(file).toMillis()); }
        catch (IOException | RuntimeException damaged) {}
        nextRefresh = 0L;
    }

    public static void tick() {
        if (closed || cache == null) return;
        // With the feature off, every image is disposed and neither refresh nor sweep runs until
        // it is on again.
        if (!PixoClient.on("server_media")) { if (!IMAGES.isEmpty()) release(); return; }
        long now = System.currentTimeMillis();
        if (!refreshing && now >= nextRefresh && !base().isEmpty()) refresh(now);
        if (now >= nextSweep) { nextSweep = now + 1_000L; evict(System.nanoTime()); }
    }

    /** The multiplayer screen opened: fetch the index again when it is older than an hour. */
    public static void requestRefresh() { if (failures == 0 && System.currentTimeMillis() - loaded > STALE) nextRefresh = 0L; }

    /** The server whose media belongs to an address (exact rules beat wildcards), or null; cached per address. */
    public static ServerMediaIndex.Server find(String address) {
        if (address == null) return null;
        Lookup current = lookup;
        if (current.found().size() > 4_096) current.found().clear();
        // Optional stores misses too, because ConcurrentHashMap cannot hold null. current is read
        // once, so the index and its cache stay paired even if use() swaps them meanwhile.
        return current.found().computeIfAbsent(address, key -> Optional.ofNullable(current.index().find(key))).orElse(null);
    }

    static void use(ServerMediaIndex index, long time) { lookup = new Lookup(index, new ConcurrentHashMap<>()); loaded = time; }

    static void refresh(long now) {
        // refreshing is set before submitting so tick() does not queue a second fetch. base is
        // read now, not when the task runs.
        refreshing = true; String base = base();
        try {
            // After close() the executor rejects the task with an exception, which clears
            // refreshing.
            IO.execute(() -> {
                try {
                    byte[] body = get(URI.create(base + "/index.json"), INDEX_LIMIT);
                    // The index is parsed before it is written, so one that fails to parse never
                    // replaces the cached file.
                    ServerMediaIndex parsed = ServerMediaIndex.parse(new String(body, StandardCharsets.UTF_8));
                    write(cache.resolve("index.json"), body);
                    use(parsed, System.currentTimeMillis()); failures = 0; nextRefresh = System.currentTimeMillis() + PERIOD;
                } catch (Exception error) {
                    // The delay is 60 s shifted by the failure count: 2 min after the first
                    // failure, up to 32 min from the fifth on. requestRefresh does nothing until a
                    // fetch succeeds.
                    failures = Math.min(5, failures + 1); nextRefresh = System.currentTimeMillis() + (60_000L << failures);
                } finally { refreshing = false; }
            });
        } catch (RuntimeException stopped) { refreshing = false; }
    }

    /** The uploaded texture of an image, or null while it loads or after it failed; runs on the render thread. */
    public static Texture texture(ServerMediaIndex.Asset asset) {
        if (asset == null || closed || cache == null) return null;
        Image image = IMAGES.computeIfAbsent(asset.sha256(), key -> new Image());
        image.used = System.nanoTime();
        NativeImage decoded = image.decoded;
        if (decoded != null) {
            // Cleared before upload so the image is registered only once; dispose() later releases
            // it through the texture manager.
            image.decoded = null;
            Identifier id = Identifier.fromNamespaceAndPath("velredex", "server_media/" + asset.sha256());
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "Velredex server media", decoded));
            image.ready = new Texture(id, decoded.getWidth(), decoded.getHeight());
        }
        // A load starts only when nothing is shown, none is running and the retry time has passed.
        // A task rejected after close() clears working.
        if (image.ready == null && !image.working && System.currentTimeMillis() >= image.retry) {
            image.working = true;
            try { IO.execute(() -> load(asset, image)); } catch (RuntimeException stopped) { image.working = false; }
        }
        return image.ready;
    }

    private static void load(ServerMediaIndex.Asset asset, Image image) {
        try {
            NativeImage decoded = ContentTextures.decode(bytes(asset), asset.width(), asset.height());
            // Done under the image's lock, so if dispose() ran during the load, the image is
            // closed here instead of stored.
            synchronized (image) { if (image.disposed) decoded.close(); else image.decoded = decoded; }
            image.failures = 0;
        } catch (Exception error) {
            image.failures = Math.min(5, image.failures + 1);
            // The delay is 15 s shifted by the failure count: 30 s after the first failure, up to
            // 8 min from the fifth on.
            image.retry = System.currentTimeMillis() + (15_000L << image.failures);
        } finally { image.working = false; }
    }

    /** The image bytes from the cache, else from the host; both must have the indexed size and sha256. */
    static byte[] bytes(ServerMediaIndex.Asset asset) throws IOException, InterruptedException {
        Path file = cache.resolve("images").resolve(asset.sha256() + ".png");
        // The size check comes before reading, so a cached file of the wrong length is never
        // hashed and is downloaded again.
        if (Files.isRegularFile(file) && Files.size(file) == asset.bytes()) {
            byte[] cached = Files.readAllBytes(file);
            if (sha256(cached).equals(asset.sha256())) return cached;
        }
        String base = base();
        if (base.isEmpty()) throw new IOException("Server media host not set");
        // The indexed byte count is also the download limit, so a longer body fails while it is
        // still streaming.
        byte[] body = get(URI.create(base + "/" + asset.path()), asset.bytes());
        if (body.length != asset.bytes() || !sha256(body).equals(asset.sha256())) throw new IOException("Server image checksum");
        write(file, body);
        return body;
    }

    private static String base() {
        String base = System.getProperty(PROPERTY, "").strip();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base.startsWith("http://") || base.startsWith("https://") ? base : "";
    }

    private static byte[] get(URI uri, long limit) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).header("User-Agent", "Velredex-ServerMedia/1").GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            if (response.statusCode() != 200) throw new IOException("Server media unavailable (" + response.statusCode() + ")");
            ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) >= 0; ) {
                // Checked before each write, so a body of exactly limit bytes passes and one byte
                // more fails.
                if (output.size() + count > limit) throw new IOException("Server media size");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), "media-", ".part");
        try {
            Files.write(temp, bytes);
            // The temporary file sits beside the target so the move can replace it atomically.
            // Where that is unsupported, a plain replacing move is used. The finally only removes
            // the temp file when no move happened.
            try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    static String sha256(byte[] bytes) {
        // HexFormat.of() gives lowercase hex, which is compared with the index's sha256 by exact
        // string equality.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /** Drops images unused for a minute, or the oldest ones while more than 192 MiB are uploaded. */
    private static void evict(long now) {
        // used is in nanoseconds; images not drawn for 60 s are disposed first.
        IMAGES.values().removeIf(image -> { if (now - image.used < 60_000_000_000L) return false; dispose(image); return true; });
        // Upload size is estimated at four bytes per pixel, so a 256 x 128 image counts 131072
        // bytes; images still loading count nothing.
        long used = IMAGES.values().stream().filter(image -> image.ready != null).mapToLong(image -> 4L * image.ready.width() * image.ready.height()).sum();
        if (used <= 192L << 20) return;
        List<Map.Entry<String, Image>> oldest = new ArrayList<>(IMAGES.entrySet());
        oldest.sort(Comparator.comparingLong(entry -> entry.getValue().used));
        for (Map.Entry<String, Image> entry : oldest) {
            Image image = entry.getValue();
            // Entries are sorted oldest first, so the first image drawn within the last 2 s ends
            // the loop, and recent images stay even above 192 MiB.
            if (used <= 192L << 20 || now - image.used < 2_000_000_000L) break;
            if (image.ready != null) used -= 4L * image.ready.width() * image.ready.height();
            dispose(image); IMAGES.remove(entry.getKey());
        }
    }

    private static void dispose(Image image) {
        // Marks the image disposed under the lock that load() takes, then closes a decoded image
        // that was never uploaded.
        synchronized (image) { image.disposed = true; if (image.decoded != null) image.decoded.close(); image.decoded = null; }
        if (image.ready != null) Minecraft.getInstance().getTextureManager().release(image.ready.id());
        image.ready = null;
    }

    private static void release() { IMAGES.values().forEach(ServerMedia::dispose); IMAGES.clear(); }

    public static void close() {
        if (closed) return;
        closed = true;
        // shutdownNow interrupts a running download. Afterwards texture() and tick() return at
        // once, because closed is set.
        IO.shutdownNow();
        release();
    }

    private ServerMedia() {}
}
