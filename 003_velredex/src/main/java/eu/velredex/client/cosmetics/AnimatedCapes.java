/*
 * Swaps a rendered player's cape for an animated or still cape texture. Frames are decoded on one
 * lazily started daemon thread and uploaded to the GPU on the calling thread. apply decides per
 * entity whether a cape shows and stores the result in the render state. skin and texture obtain
 * textures through a per-cape Entry kept in a static map. Entry state is shared between the two
 * threads under the entry's own lock. tick, prune and invalidate drop entries, and after close no
 * new entry is ever created.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.systems.RenderSystem;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.network.ClientPresence;
import eu.velredex.client.render.CustomHitboxes;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_10055;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11890;
import net.minecraft.class_12079;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

public final class AnimatedCapes {
    /**
     * Bit flags that combine freely, so flag values run from 0 to 7; this is why each skin variant
     * array has 8 slots.
     */
    public static final int ENABLED = 1, ANIMATE = 2, ELYTRA = 4;
    private static final Map<String, Entry> entries = new HashMap<>();
    private static ExecutorService worker;
    private static boolean closed;

    private static class_2960 id(String path) { return class_2960.method_60655("velredex", path); }
    public static String localCape() { return PixoClient.config().cosmetics().capeId; }
    /**
     * Yields 0, which clears ENABLED, unless capes are switched on, a cape id is set and the
     * account may use that cape.
     */
    public static int localFlags() {
        return PixoClient.on("capes") && !PixoClient.config().cosmetics().capeId.isEmpty()
                && AccountService.usable("cape:" + localCape())
                ? PixoClient.config().cosmetics().capeFlags : 0;
    }
    /**
     * The carrier fields are reset before any early return, so a reused state never keeps a
     * previous entity's cape or owner.
     */
    public static void apply(class_11890 entity, class_10055 state) {
        CapeRenderState carrier = (CapeRenderState) state;
        carrier.pixo$originalSkin(state.field_53520);
        carrier.pixo$preserveWings(false);
        carrier.pixo$capeOwner(entity);
        carrier.pixo$capePortrait(CustomHitboxes.portraitDepth > 0);
        carrier.pixo$cloth(null);
        if (!(entity instanceof class_1657) || state.field_53333) return;
        var minecraft = class_310.method_1551();
        boolean own = entity == minecraft.field_1724;
        // Other players' capes need both the capes toggle and its "others" option.
        if (!own && (!PixoClient.on("capes") || !PixoClient.bool("capes", "others"))) return;
        int flags = own ? localFlags() : ClientPresence.capeFlags(entity.method_5667());
        // Renders only when ENABLED is set and either field_53532 is true or the ELYTRA bit is set
        // while field_53418 is non-empty.
        if ((flags & ENABLED) == 0 || !state.field_53532 && !((flags & ELYTRA) != 0 && !state.field_53418.method_7960())) return;
        state.field_53520 = skin(own ? localCape() : ClientPresence.capeId(entity.method_5667()), state.field_53520, flags);
        carrier.pixo$preserveWings((flags & ELYTRA) == 0);
    }

    /**
     * Returns original whenever the cape is disabled, has no ready entry, or has no uploaded frame
     * yet, so the default look stays until decoding catches up.
     */
    public static class_8685 skin(String cape, class_8685 original, int flags) {
        if ((flags & ENABLED) == 0) return original;
        Entry entry = entry(cape); if (entry == null) return original;
        class_12079.class_12081 asset = entry.texture((flags & ANIMATE) != 0); if (asset == null) return original;
        // Variants are keyed by the identity of original; the whole cache is dropped past 128 keys
        // to bound its size.
        if (entry.skins.size() > 128) entry.skins.clear();
        // Only odd indices are reached, because ENABLED is set here. With flags 7 the asset fills
        // both the second and third slots; with flags 3 the third slot keeps original.comp_1628().
        // A cached variant stays current because each frame is written into the same texture id.
        class_8685[] variants = entry.skins.computeIfAbsent(original, ignored -> new class_8685[8]); if (variants[flags] == null)
            variants[flags] = new class_8685(original.comp_1626(), asset, (flags & ELYTRA) != 0 ? asset : original.comp_1628(), original.comp_1629(), original.comp_1630());
        return variants[flags];
    }

    /**
     * Calling this also drives decoding and upload; it returns null until the requested slot holds
     * a frame.
     */
    public static class_2960 texture(String cape, boolean animate) {
        Entry entry = entry(cape); return entry == null ? null : entry.texture(animate) == null ? null : entry.ids[animate ? 1 : 0];
    }

    /**
     * Returns null after close or until the asset manager reports the cape as ready.
     */
    private static Entry entry(String cape) {
        if (closed || CosmeticAssetManager.ready("cape:" + cape) == null) return null;
        if (worker == null) worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Velredex cape decoder"); t.setDaemon(true); return t; });
        // Unknown ids resolve to the first catalog cape, so they share that cape's entry.
        return entries.computeIfAbsent(CapeCatalog.get(cape).id(), Entry::new);
    }

    private static final class Entry {
        final String cape; final AssetDescriptor descriptor; final CosmeticPackage pack; final class_2960[] ids; final class_12079.class_12081[] assets;
        /**
         * Slot 0 is the still texture and slot 1 the animated one; an uploaded value of -1 means
         * nothing has been written yet.
         */
        final class_1043[] textures = new class_1043[2]; final int[] uploaded = {-1, -1}; final Map<class_8685, class_8685[]> skins = new IdentityHashMap<>();
        /**
         * Access-ordered, so iteration starts at the least recently used frame; the eviction in
         * decodeFrame relies on this.
         */
        final LinkedHashMap<Integer, class_1011> frames = new LinkedHashMap<>(16, .75f, true);
        /**
         * scheduled lets only one decode task wait at a time; failed and retryAt hold back retries
         * after an error.
         */
        CapeManifest manifest; int desired, capacity; boolean scheduled, disposed, failed; long retryAt, started, lastUsed = System.nanoTime();
        Entry(String cape) {
            this.cape = cape; descriptor = CosmeticAssetManager.descriptor("cape:" + cape); pack = CosmeticAssetManager.ready(descriptor);
            ids = new class_2960[]{id("dynamic/" + cape + "_still"), id("dynamic/" + cape + "_animated")};
            assets = new class_12079.class_12081[]{new class_12079.class_10726(ids[0], ids[0]), new class_12079.class_10726(ids[1], ids[1])};
        }
        /**
         * Runs on the rendering thread and shares this lock with decode. Until the manifest
         * exists, frame 0 is used.
         */
        synchronized class_12079.class_12081 texture(boolean animate) {
            lastUsed = System.nanoTime(); if (disposed || failed && lastUsed < retryAt) return null; failed = false;
            int frame = manifest == null || !animate ? 0 : CosmeticAssetManager.frame("cape:" + cape, lastUsed / 1e9d), slot = animate ? 1 : 0;
            // A still request moves the decode target only while no animated texture exists, so it
            // does not drag a running animation back to frame 0.
            if (animate || textures[1] == null) desired = frame;
            if (!scheduled && (manifest == null || !frames.containsKey(frame) || animate && needsAhead())) { scheduled = true; worker.execute(this::decode); }
            // A missing frame falls back to frame 0 only before the slot's first upload;
            // afterwards the previously uploaded frame stays on screen.
            class_1011 image = frames.get(frame); if (image == null && uploaded[slot] < 0) { image = frames.get(0); frame = 0; }
            if (image != null && uploaded[slot] != frame) {
                // manifest is non-null here, because a frame image exists only after decode has
                // set it.
                if (textures[slot] == null) { textures[slot] = new class_1043("Velredex " + cape, manifest.width(), manifest.height(), false);
                    class_310.method_1551().method_1531().method_4616(ids[slot], textures[slot]); }
                RenderSystem.getDevice().createCommandEncoder().writeToTexture(textures[slot].method_68004(), image);
                uploaded[slot] = frame;
            }
            return uploaded[slot] < 0 ? null : assets[slot];
        }
        /**
         * Checks the two frames after desired, wrapping around: with 10 frames and desired 9 it
         * checks frames 0 and 1.
         */
        private boolean needsAhead() { for (int i = 1; i <= 2; i++) if (!frames.containsKey((desired + i) % manifest.frames().size())) return true; return false; }
        /**
         * Runs on the worker thread. The first run builds the manifest from the descriptor with
         * paths frames/000.png, frames/001.png and so on.
         */
        private void decode() {
            try {
                if (manifest == null) { ArrayList<String> paths = new ArrayList<>();
                    for (int i = 0; i < descriptor.integer("frames"); i++) paths.add(String.format(Locale.ROOT, "frames/%03d.png", i));
                    CapeManifest next = new CapeManifest(descriptor.integer("width"), descriptor.integer("height"), descriptor.integer("fps"), List.copyOf(paths));
                    synchronized (this) { if (disposed) return; manifest = next; long bytes = (long) next.width() * next.height() * 4L;
                        // Example: a 1024x512 cape uses 2 MiB per frame, so 30 frames need 60 MiB,
                        // within 64 MiB, and all 30 are kept. A 1536x768 cape with 30 frames
                        // exceeds 64 MiB and gets a 32 MiB budget, giving min(30, max(4, 7)) = 7
                        // frames.
                        long budget = bytes * next.frames().size() <= 64L << 20 ? 64L << 20 : 32L << 20; capacity = (int) Math.min(next.frames().size(), Math.max(4, budget / bytes)); }
                    decodeFrame(0); synchronized (this) { started = System.nanoTime(); } }
                // desired is snapshotted under the lock because the render thread keeps changing
                // it.
                int target; synchronized (this) { if (disposed) return; target = desired; }
                for (int i = 0; i <= 2; i++) decodeFrame((target + i) % manifest.frames().size());
            } catch (Exception error) { synchronized (this) { if (disposed) return; failed = true; retryAt = System.nanoTime() + 5_000_000_000L; }
                PixoClient.LOG.error("Could not decode cape {}; using original skin", cape, error); }
            finally { synchronized (this) { scheduled = false; } }
        }
        private void decodeFrame(int frame) throws IOException {
            // Decoding happens outside the lock so the render thread is not blocked. If two
            // decodes race, the cache only reduces repeated work.
            synchronized (this) { if (disposed || frames.containsKey(frame)) return; }
            // shutdownNow in close interrupts this thread, and the thrown exception ends the task
            // through decode's catch block.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cape decode cancelled");
            class_1011 image = ContentTextures.decode(pack.read(manifest.frames().get(frame)), manifest.width(), manifest.height());
            if (image.method_4307() != manifest.width() || image.method_4323() != manifest.height()) { image.close(); throw new IOException("Cape frame dimensions differ"); }
            // The entry may have been disposed during decoding; closing the image here keeps it
            // out of a cleared map.
            synchronized (this) { if (disposed) { image.close(); return; }
                // Evict the least recently used frame, but always keep frame 0 as fallback
                while (frames.size() >= capacity) { var old = frames.entrySet().iterator(); while (old.hasNext()) { var e = old.next(); if (e.getKey() != 0) { e.getValue().close(); old.remove(); break; } } }
                frames.put(frame, image); }
        }
        /**
         * Setting disposed makes any decode still running discard its results. Both dynamic
         * textures are released by their ids.
         */
        synchronized void dispose() { disposed = true; frames.values().forEach(class_1011::close); frames.clear(); skins.clear(); for (int i = 0; i < 2; i++) if (textures[i] != null) { class_310.method_1551().method_1531().method_4615(ids[i]); textures[i] = null; } }
    }

    /**
     * Entries unused for more than 60 seconds are disposed and removed.
     */
    public static void tick() { CosmeticAssetManager.tick(); CapePhysics.tick(); long now = System.nanoTime(); entries.values().removeIf(e -> { if (now - e.lastUsed <= 60_000_000_000L) return false; e.dispose(); return true; }); }
    public static void invalidate() { HeadShieldMesh.clear(); CapePhysics.clear(); entries.values().forEach(Entry::dispose); entries.clear(); }
    /** Removes decoded textures for assets that the content manager has evicted or replaced. */
    public static void prune() { entries.values().removeIf(e -> {
        AssetDescriptor d = CosmeticAssetManager.descriptor("cape:" + e.cape);
        // An entry stays only while its descriptor still exists with the same hash.
        if (d != null && d.hash().equals(e.descriptor.hash())) return false;
        e.dispose(); return true; }); }
    /**
     * closed is set before invalidate so that entry cannot recreate entries while they are being
     * disposed.
     */
    public static void close() { CosmeticAssetManager.close(); closed = true; invalidate(); if (worker != null) worker.shutdownNow(); }
    private AnimatedCapes() {}
}
