/*
 * Keeps the menu music track list and an on-disk cache of downloaded Ogg tracks. The list starts
 * as the bundled tracks; tick, called repeatedly, sets the cache directory and loads the saved
 * catalog on its first call, then fetches a remote catalog every few hours, which accept
 * validates, merges over the bundled ids and saves. Track files are fetched on demand by request,
 * checked by size, Ogg header and SHA-256 before being moved into place, and recorded in the ready
 * set that stream reads when the sound engine opens a cached file. Disk and network work runs on a
 * two-thread daemon pool, with a separate timer closing stalled downloads.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class MusicLibrary {
    /**
     * Bundled entries have a sound name but empty hash and url; remote entries have a hash and
     * url, and keep a sound name only when their id matches a bundled track.
     */
    public record Entry(String id, String title, String sound, double duration, String hash, long bytes, String url) {
        boolean bundled() { return !sound.isEmpty(); }
    }

    private static final String BASE = System.getProperty("velredex.music.url", "https://api.music-host.example");
    /**
     * 16 MiB cap per track file, used both when validating entries and when downloading them.
     */
    private static final int LIMIT = 16 * 1_048_576;
    /**
     * Six hours in milliseconds between remote catalog checks.
     */
    private static final long REFRESH = 6L * 60L * 60L * 1000L;
    private static final List<Entry> BUILTIN = List.of(
        builtin("normal", "Velredex Theme", 60),
        builtin("halloween", "Halloween Theme", 96),
        builtin("afterglow", "Afterglow", 125),
        builtin("far_horizon", "Far Horizon", 128.87096875),
        builtin("sands_of_dawn", "Sands of Dawn", 125),
        builtin("astral_voyage", "Astral Voyage", 125),
        builtin("cleopatra", "Cleopatra", 192.826077)
    );

    private static final ExecutorService IO = Executors.newFixedThreadPool(2,
        runnable -> { Thread thread = new Thread(runnable, "Velredex music cache"); thread.setDaemon(true); return thread; });
    private static final ScheduledExecutorService TIMER =
        Executors.newSingleThreadScheduledExecutor(runnable -> { Thread thread = new Thread(runnable, "Velredex music deadlines"); thread.setDaemon(true); return thread; });

    /**
     * Held in a nested class so the client is only built on first download; redirects are never
     * followed.
     */
    private static final class Network {
        static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }
    private static volatile List<Entry> entries = BUILTIN;
    /**
     * Always replaced together with entries in accept, so both lists keep the same ids in the same
     * order.
     */
    private static volatile List<String> keys = BUILTIN.stream().map(Entry::id).toList();
    private static volatile Path root;
    /**
     * Prevents a second catalog fetch from starting while one is running.
     */
    private static volatile boolean refreshing;
    private static volatile boolean loaded;
    /**
     * Remembers the last offline setting so switching it on triggers a download of every entry
     * once.
     */
    private static volatile boolean keeping;
    private static volatile long nextCheck;
    /**
     * Hashes of track files on disk that passed verification.
     */
    private static final Set<String> ready = ConcurrentHashMap.newKeySet();
    /**
     * Hashes with a download in flight, so each is fetched at most once at a time.
     */
    private static final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * Maps a hash to the earliest time in milliseconds when a failed download may be tried again.
     */
    private static final Map<String, Long> retry = new ConcurrentHashMap<>();

    private static Entry builtin(String id, String title, double duration) {
        return new Entry(id, title, "menu." + id, duration, "", 0, "");
    }

    public static List<Entry> entries() { return entries; }
    public static List<String> keys() { return keys; }
    /**
     * Falls back when the setting has never been stored.
     */
    private static boolean option(String key, boolean fallback) {
        ClientConfig.State state = PixoClient.config().state("menu_music");
        return state.settings.containsKey(key) ? state.bool(key) : fallback;
    }

    public static void tick() {
        // First call only: root is set here before any request can run, since request returns
        // early while root is null.
        if (!loaded) {
            loaded = true;
            root = Minecraft.getInstance().gameDirectory.toPath().resolve("velredex/cache/music");
            IO.execute(() -> {
                try {
                    Files.createDirectories(root);
                    Path saved = root.resolve("catalog.json");
                    if (Files.isRegularFile(saved) && Files.size(saved) <= 128 * 1024)
                        accept(Files.readAllBytes(saved), false);
                    // Without offline mode, cached tracks older than a week are pruned
                    if (!option("offline", false)) try (var files = Files.list(root)) {
                        // Only files named as 64 hex digits plus .ogg are pruned; the catalog and
                        // leftover .part files are left alone.
                        files.filter(path -> path.getFileName().toString().matches("[a-f0-9]{64}\\.ogg")).forEach(path -> {
                            try {
                                // Seven days in milliseconds since the file was last modified.
                                if (System.currentTimeMillis() - Files.getLastModifiedTime(path).toMillis() > 7L * 24 * 60 * 60 * 1000) {
                                    Files.deleteIfExists(path);
                                    ready.remove(path.getFileName().toString().substring(0, 64));
                                }
                            } catch (IOException ignored) {}
                        });
                    }
                } catch (Exception ignored) {}
            });
        }
        long now = System.currentTimeMillis();
        boolean keep = option("offline", false);
        // Runs only on the false-to-true change of offline mode; bundled entries are skipped by
        // request because their hash is empty.
        if (keep && !keeping) for (Entry entry : entries) request(entry);
        keeping = keep;
        // nextCheck starts at zero, so the first tick with auto_update on fetches immediately.
        if (!option("auto_update", true) || refreshing || now < nextCheck) return;
        refreshing = true;
        nextCheck = now + REFRESH;
        IO.execute(() -> {
            // Failures are ignored and nextCheck has already moved, so the next attempt waits six
            // hours; refreshing is cleared in finally either way.
            try { accept(download("/v1/music/catalog", 128 * 1024), true); } catch (Exception ignored) {} finally { refreshing = false; }
        });
    }

    private static byte[] download(String path, int max) throws Exception {
        HttpResponse<InputStream> response = Network.HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path))
            .timeout(Duration.ofSeconds(45)).build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream source = response.body()) {
            // A missing Content-Length counts as zero, leaving the size check to the read below.
            if (response.statusCode() != 200 || response.headers().firstValueAsLong("Content-Length").orElse(0) > max)
                throw new IOException("Music unavailable");
            // Closing the stream after the deadline aborts a stalled read
            var watchdog = TIMER.schedule(() -> { try { source.close(); } catch (IOException ignored) {} }, 45L, TimeUnit.SECONDS);
            try {
                // Reading one byte past max detects oversized bodies: with max 131072, a
                // 131073-byte body returns 131073 bytes and is rejected.
                byte[] data = source.readNBytes(max + 1);
                if (data.length > max) throw new IOException("Music size limit");
                return data;
            } finally {
                // Cancelled once reading ends so the timer never closes a stream that finished in
                // time.
                watchdog.cancel(false);
            }
        }
    }

    /**
     * Rejects the whole catalog on any bad entry; runtime errors from missing fields or wrong JSON
     * types become IOException.
     */
    static List<Entry> parse(byte[] data) throws IOException {
        if (data.length > 128 * 1024) throw new IOException("Catalog size limit");
        try {
            JsonObject root = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray tracks = root.getAsJsonArray("tracks");
            if (root.get("schema").getAsInt() != 1 || tracks == null || tracks.size() > 48) throw new IOException("Catalog schema");
            ArrayList<Entry> result = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            long total = 0;
            for (JsonElement element : tracks) {
                JsonObject item = element.getAsJsonObject();
                String id = item.get("id").getAsString(), title = item.get("title").getAsString(), hash = item.get("sha256").getAsString(), url = item.get("url").getAsString();
                long bytes = item.get("bytes").getAsLong(); double duration = item.get("duration").getAsDouble();
                // Ids that clash with the config keys or repeat are rejected, and url must equal
                // the path built from the hash, so downloads only go to that path.
                if (!id.matches("[a-z0-9_]{1,48}") || List.of("volume", "offline", "auto_update").contains(id) || !ids.add(id)
                    || title.isBlank() || title.length() > 80 || title.chars().anyMatch(Character::isISOControl)
                    || !hash.matches("[a-f0-9]{64}") || bytes < 4 || bytes > LIMIT || !Double.isFinite(duration)
                    || duration < 1 || duration > 900 || !url.equals("/v1/music/files/" + hash + ".ogg")) throw new IOException("Invalid music entry");
                total += bytes;
                // Running total of all track sizes, capped at 256 MiB.
                if (total > 256L * 1_048_576L) throw new IOException("Catalog download budget");
                // A remote entry reusing a bundled id inherits its sound name, so it stays
                // playable before its file is cached.
                String bundled = BUILTIN.stream().filter(builtin -> builtin.id.equals(id)).findFirst().map(Entry::sound).orElse("");
                result.add(new Entry(id, title, bundled, duration, hash, bytes, url));
            }
            return List.copyOf(result);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid music catalog", exception);
        }
    }

    /**
     * Synchronized so the saved-catalog load and a remote refresh cannot interleave their updates.
     */
    private static synchronized void accept(byte[] data, boolean save) throws Exception {
        // Catalog entries with these hashes are ignored
        Set<String> removed = Set.of(
            "9b609a14788c5c232adbb848d55d5d91ca891a384c22145da644dffd0396e104",
            "cc473c5ffe3aeabdda563924148ab6b903c89e1f709634a7f6d0d70bd22c42be",
            "bf455641af6ad3b54aeaf944ce960a292f2795cf943d5e10b0e9a1b35b189e95",
            "b4c53a44fefa0541861f9b8e3520ca78a2e96cf6615e05a3735bc5a944a7601b",
            "c7f22d7eee7652e064a36958f21ca47ab48ce7b3db0b4c9a3f6ab516df54ddce",
            "a6097ab5442b5095297e59979165db51af59a053ff79ae89c785c19af1336c05",
            "728db852c5252b1a8d6fb9900155e0184fa99b6d7caddc03742316379f39259b",
            "7005b6fa0c1adb9e54c89b41d4af2b99c33b58cf7abb40e11dd6183c3da0eb38",
            "7265e1772f195fca39194cbd3e520f43bf6c49da38b97dbdfb74172dae5f43c3");
        List<Entry> remote = parse(data).stream().filter(entry -> !removed.contains(entry.hash)).toList();
        LinkedHashMap<String, Entry> values = new LinkedHashMap<>();
        // Bundled entries go in first; a remote entry with the same id replaces it in place, and
        // new ids are appended in catalog order.
        for (Entry entry : BUILTIN) values.put(entry.id, entry);
        for (Entry entry : remote) values.put(entry.id, entry);
        // Only freshly downloaded catalogs are saved; writing to a .part file and then moving it
        // avoids leaving a half-written catalog.json.
        if (save) {
            Files.createDirectories(root);
            Path temporary = root.resolve("catalog.part");
            Files.write(temporary, data);
            Files.move(temporary, root.resolve("catalog.json"), StandardCopyOption.REPLACE_EXISTING);
        }
        for (Entry entry : remote) {
            Path path = root.resolve(entry.hash + ".ogg");
            // Already-downloaded files are marked ready only after a full read and verification.
            if (Files.isRegularFile(path) && Files.size(path) == entry.bytes && verified(entry, Files.readAllBytes(path))) ready.add(entry.hash);
        }
        // Published after ready is updated, so readers see new entries with their cache state
        // already known.
        entries = List.copyOf(values.values());
        keys = entries.stream().map(Entry::id).toList();
        if (option("offline", false)) for (Entry entry : remote) request(entry);
    }

    static boolean verified(Entry entry, byte[] data) throws Exception {
        // Checks the exact length, the "OggS" header bytes, then compares the lowercase hex
        // SHA-256 with the entry's hash.
        return data.length == entry.bytes && data.length >= 4 && data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S'
            && HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)).equals(entry.hash);
    }

    public static boolean cached(Entry entry) {
        return !entry.hash.isEmpty() && ready.contains(entry.hash);
    }

    public static boolean available(Entry entry) {
        // Has a side effect: asking about a remote entry starts its download if needed; bundled
        // entries are available at once.
        if (!entry.hash.isEmpty()) request(entry);
        return entry.bundled() || cached(entry);
    }

    private static void request(Entry entry) {
        // Skips when the cache is not set up, the entry is bundled, the file is ready, a retry
        // delay is pending, or a download is already running.
        if (root == null || entry.hash.isEmpty() || ready.contains(entry.hash)
            || System.currentTimeMillis() < retry.getOrDefault(entry.hash, 0L) || !pending.add(entry.hash)) return;
        IO.execute(() -> {
            try {
                byte[] data = download(entry.url, LIMIT);
                if (!verified(entry, data)) throw new IOException("Music digest mismatch");
                Files.createDirectories(root);
                Path temporary = root.resolve(entry.hash + ".part");
                Files.write(temporary, data);
                Files.move(temporary, root.resolve(entry.hash + ".ogg"), StandardCopyOption.REPLACE_EXISTING);
                ready.add(entry.hash);
                retry.remove(entry.hash);
            } catch (Exception ignored) {
                // A failed download waits 60 seconds before request will try that hash again.
                retry.put(entry.hash, System.currentTimeMillis() + 60_000L);
            } finally {
                // Cleared in finally so a later request can start a new download after success or
                // failure.
                pending.remove(entry.hash);
            }
        });
    }

    public static CompletableFuture<AudioStream> stream(Identifier identifier) {
        // Returns null for identifiers outside this namespace and folder, but a failed future for
        // a well-formed path whose file is not ready.
        if (!identifier.getNamespace().equals("velredex") || !identifier.getPath().startsWith("sounds/music_cache/")) return null;
        String hash = identifier.getPath().substring("sounds/music_cache/".length()).replaceFirst("\\.ogg$", "");
        if (!hash.matches("[a-f0-9]{64}") || root == null || !ready.contains(hash)) return CompletableFuture.failedFuture(new IOException("Unknown cached music"));
        return CompletableFuture.supplyAsync(() -> {
            // The file is opened on the non-critical IO pool; an IOException is wrapped so the
            // future completes exceptionally.
            try { return new JOrbisAudioStream(new BufferedInputStream(Files.newInputStream(root.resolve(hash + ".ogg")))); }
            catch (IOException exception) { throw new CompletionException(exception); }
        }, Util.nonCriticalIoPool());
    }

    private MusicLibrary() {}
}
