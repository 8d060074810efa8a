/*
 * Turns records from cosmetic packages into registered GPU textures and returns their identifiers.
 * Each texture() call first uploads any image the decoder thread has handed back, then queues a
 * decode of the wanted frame if it differs from the one on the texture, so results appear over
 * later calls. Entries share one byte budget of 384 MiB: reserve() enforces it on first upload and
 * evict() drops idle entries. Animated icon frames may also be kept in a 32 MiB cache while
 * Performance.cosmeticFrames is on. After close(), texture() returns null.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.systems.RenderSystem;

import eu.velredex.client.performance.ByteCache;
import eu.velredex.client.performance.Performance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ContentTextures {
    /**
     * One daemon thread, so decodes run one at a time off the caller and never keep the JVM alive.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Velredex texture decoder"); t.setDaemon(true); return t; });
    /**
     * Keyed by asset hash, or by hash plus "/" and a record name; an entry holds the registered
     * texture and the image handed over by the decoder.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    // Decoded icon frames are cached per texture key and frame index.
    private record FrameKey(String asset, int frame) { }

    /**
     * Capacity 32 << 20 = 33,554,432 bytes; each image weighs method_4307 * method_4323 * 4 bytes
     * (64 by 64 weighs 16,384) and is closed when the cache drops it.
     */
    private static final ByteCache<FrameKey, class_1011> FRAMES = new ByteCache<>(32L << 20, image -> (long) image.method_4307() * image.method_4323() * 4, class_1011::close);
    private static boolean closed;
    private static long nextSweep;

    /**
     * decoded and decodedFrame pass a finished image from the worker to the caller under the
     * entry's lock. uploaded is the frame on the texture, or -1 for none. used is the nanoTime of
     * the last request, retry the millisecond before which no new decode starts, and bytes the
     * amount charged to the budget.
     */
    private static final class Entry {
        String hash;
        class_1043 texture;
        class_2960 id;
        class_1011 decoded;
        boolean working;
        boolean disposed;
        int uploaded = -1;
        int decodedFrame = -1;
        long used;
        long retry;
        long bytes;
    }

    public static class_2960 texture(String key) { return texture(key, null, 0, 0); }
    /**
     * Returns null while closed, when the key is unknown, or before the package is ready; ready()
     * starts the download. Also null until the first image is uploaded. The expected sizes apply
     * only when recordName is given.
     */
    public static class_2960 texture(String key, String recordName, int expectedWidth, int expectedHeight) {
        if (closed) return null;
        AssetDescriptor d = CosmeticAssetManager.descriptor(key); CosmeticPackage pack = CosmeticAssetManager.ready(d);
        if (d == null || pack == null) return null;
        // Hash "ab" with record "x.png" gives "ab/x.png" and the identifier path
        // "content/ab/x.png".
        String cache = d.hash() + (recordName == null ? "" : "/" + recordName);
        Entry e = ENTRIES.computeIfAbsent(cache, name -> { Entry n = new Entry(); n.hash = d.hash(); n.id = class_2960.method_60655("velredex", "content/" + cache); return n; });
        e.used = System.nanoTime(); boolean icon = recordName == null && d.type().equals("icon"); boolean retain = icon && Performance.cosmeticFrames;
        // Turning frames off empties the cache on the next call.
        if (!Performance.cosmeticFrames && FRAMES.size() != 0) FRAMES.clear();
        // Animated icons pick their frame from the clock; everything else always uses frame 0.
        int frame = icon ? CosmeticAssetManager.frame(key, ExtraCosmetics.seconds()) : 0;
        synchronized (e) {
            // Takes the handed-over image. If the frame cache accepts it, the cache owns it, and
            // it must not be closed below.
            class_1011 pending = e.decoded; e.decoded = null; int pendingFrame = e.decodedFrame; boolean retained = pending != null && retain && FRAMES.put(new FrameKey(cache, pendingFrame), pending);
            class_1011 cached = retain ? FRAMES.get(new FrameKey(cache, frame)) : null;
            // A cached copy of the current frame wins over the pending image.
            class_1011 image = cached != null ? cached : pending; int imageFrame = cached != null ? frame : pendingFrame;
            try {
                // Upload only when the image holds a different frame than the texture.
                if (image != null && e.uploaded != imageFrame) {
                    // Only the first upload reserves budget, which may dispose older entries.
                    if (e.texture == null) reserve(e, (long) image.method_4307() * image.method_4323() * 4);
                    if (e.texture == null) {
                        class_1043 texture = new class_1043("Velredex " + d.id(), image.method_4307(), image.method_4323(), false);
                        // If registration throws, the new texture is closed before the error is
                        // passed on, so it is not leaked.
                        try { class_310.method_1551().method_1531().method_4616(e.id, texture); } catch (Throwable error) { texture.close(); throw error; }
                        e.texture = texture;
                        e.bytes = (long) image.method_4307() * image.method_4323() * 4;
                    }
                    RenderSystem.getDevice().createCommandEncoder().writeToTexture(e.texture.method_68004(), image);
                    e.uploaded = imageFrame;
                }
            } finally { if (pending != null && !retained) pending.close(); }
            // At most one decode runs per entry, and none starts within 5 s of a failure. For
            // example, with frame 3 uploaded and frame 4 wanted, frames/004.png is queued.
            if (!e.working && frame != e.uploaded && System.currentTimeMillis() >= e.retry) { e.working = true; WORK.execute(() -> {
            class_1011 decoded = null;
            try {
                // Frame 7 gives "frames/007.png".
                String record = recordName != null ? recordName : (icon ? String.format(Locale.ROOT, "frames/%03d.png", frame) : "texture.png");
                // Icons take their sizes from the descriptor's "width" and "height", other assets
                // from "textureWidth" and "textureHeight".
                int w = recordName != null ? expectedWidth : d.integer(icon ? "width" : "textureWidth");
                int h = recordName != null ? expectedHeight : d.integer(icon ? "height" : "textureHeight");
                decoded = decode(pack.read(record), w, h);
                // The image is handed over only if the entry was not disposed meanwhile; clearing
                // the local keeps finally from closing it.
                synchronized (e) { if (!e.disposed) { e.decoded = decoded; e.decodedFrame = frame; decoded = null; } }
            } catch (Exception failure) { synchronized (e) { e.retry = System.currentTimeMillis() + 5000; } }
            finally { if (decoded != null) decoded.close(); synchronized (e) { e.working = false; } }
            }); }
            return e.texture == null ? null : e.id;
        }
    }

    /**
     * Rejects data whose header sizes differ from the expected ones before decoding it fully, and
     * checks the decoded image again, closing it on mismatch. Any failure is an IOException.
     */
    public static class_1011 decode(byte[] bytes, int width, int height) throws IOException {
        // 24 bytes covers the 8-byte signature, the chunk length, the chunk type, and the two
        // 4-byte sizes read below.
        if (bytes.length < 24) throw new IOException("PNG header");
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // PNG signature followed by the IHDR chunk, whose first fields are width and height
        if (b.getLong() != 0x89504e470d0a1a0aL || b.getInt() != 13 || b.getInt() != 0x49484452 || b.getInt() != width || b.getInt() != height) throw new IOException("PNG dimensions");
        class_1011 im = class_1011.method_4309(new ByteArrayInputStream(bytes));
        if (im.method_4307() != width || im.method_4323() != height) { im.close(); throw new IOException("PNG dimensions"); }
        return im;
    }

    /**
     * If adding the new bytes would pass 384 << 20 = 402,653,184, disposes entries from least
     * recently used onward. It skips the wanted entry and any entry used within the last 2 s, and
     * stops once the total fits, so it can leave the total over budget.
     */
    private static void reserve(Entry wanted, long bytes) {
        long used = ENTRIES.values().stream().mapToLong(e -> e.bytes).sum();
        if (used + bytes <= 384L << 20) return;
        ArrayList<Map.Entry<String, Entry>> old = new ArrayList<>(ENTRIES.entrySet()); old.sort(Comparator.comparingLong(item -> item.getValue().used));
        for (Map.Entry<String, Entry> item : old) {
            Entry e = item.getValue(); if (e == wanted || System.nanoTime() - e.used < 2_000_000_000L) continue;
            long freed = e.bytes; dispose(e); ENTRIES.remove(item.getKey()); used -= freed;
            if (used + bytes <= 384L << 20) return;
        }
    }

    /**
     * Runs at most once a second. It disposes entries idle for 60 s, or for 2 s when the total is
     * over budget.
     */
    public static void evict() {
        long now = System.nanoTime(); if (now < nextSweep) return; nextSweep = now + 1_000_000_000L;
        boolean pressure = ENTRIES.values().stream().mapToLong(e -> e.bytes).sum() > (384L << 20);
        ENTRIES.values().removeIf(e -> {
            if (now - e.used < (pressure ? 2_000_000_000L : 60_000_000_000L)) return false;
            dispose(e);
            return true;
        });
        if (!Performance.cosmeticFrames) FRAMES.clear();
    }

    /**
     * disposed makes a running decode drop its result; zeroing bytes takes the entry out of the
     * budget sums.
     */
    private static void dispose(Entry e) { synchronized (e) { e.disposed = true; e.bytes = 0; if (e.decoded != null) e.decoded.close(); e.decoded = null; if (e.texture != null) class_310.method_1551().method_1531().method_4615(e.id); } }
    /**
     * Drops entries whose hash no longer appears in any descriptor.
     */
    public static void prune() { HashSet<String> hashes = new HashSet<>(); for (AssetDescriptor d : CosmeticAssetManager.descriptors()) hashes.add(d.hash()); ENTRIES.values().removeIf(e -> { if (hashes.contains(e.hash)) return false; dispose(e); return true; }); }
    public static void clear() { ENTRIES.values().forEach(ContentTextures::dispose); ENTRIES.clear(); FRAMES.clear(); }
    public static void clearFrames() { FRAMES.clear(); }
    /**
     * shutdownNow interrupts a running decode; closed keeps texture() from creating new entries.
     */
    public static void close() { closed = true; WORK.shutdownNow(); clear(); }
    private ContentTextures() { }
}
