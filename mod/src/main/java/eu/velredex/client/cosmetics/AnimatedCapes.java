/*
 * Replaces a player's cape texture at render time with a downloaded cosmetic cape. Its PNG frames
 * are decoded on one background daemon thread, and the current frame is uploaded to a GPU texture
 * when needed. apply runs for each rendered avatar: it takes the flags from config for the local
 * player or from presence data for others, then swaps the skin through skin(), which caches a
 * PlayerSkin copy per original skin and flag value. Per-cape Entry objects hold the frame cache
 * and two textures (still and animated) in a static map. tick drops entries idle for a minute,
 * prune drops those whose asset hash changed, and close shuts everything down for good.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.platform.NativeImage;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public final class AnimatedCapes {
    /**
     * Bit flags: ENABLED shows the cape, ANIMATE picks the animated texture over the still one,
     * and ELYTRA also replaces the elytra texture. Combined values run from 0 to 7, which is why
     * skin() sizes its variant arrays at 8.
     */
    public static final int ENABLED = 1;
    public static final int ANIMATE = 2;
    public static final int ELYTRA = 4;

    /**
     * Keyed by catalog cape id. The map itself has no locking; only Entry methods synchronize.
     */
    private static final Map<String, Entry> entries = new HashMap<>();
    private static ExecutorService worker;
    /**
     * Set by close(). From then on entry() returns null, so no entry or decoder thread is created
     * again.
     */
    private static boolean closed;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("velredex", path);
    }

    public static String localCape() {
        return PixoClient.config().cosmetics().capeId;
    }

    /**
     * Returns 0 unless the capes module is on, a cape is chosen and the account may use it.
     * Otherwise it returns the saved flag bits.
     */
    public static int localFlags() {
        return PixoClient.on("capes")
                        && !PixoClient.config().cosmetics().capeId.isEmpty()
                        && AccountService.usable("cape:" + localCape())
                ? PixoClient.config().cosmetics().capeFlags
                : 0;
    }

    /**
     * Resets the per-render cape fields on the state before any early return, so every path leaves
     * them set for this avatar. Each return that comes before the swap leaves the original skin in
     * place.
     */
    public static void apply(Avatar entity, AvatarRenderState state) {
        CapeRenderState carrier = (CapeRenderState) state;
        carrier.pixo$originalSkin(state.skin);
        carrier.pixo$preserveWings(false);
        carrier.pixo$capeOwner(entity);
        carrier.pixo$capePortrait(CustomHitboxes.portraitDepth > 0);
        carrier.pixo$cloth(null);
        if (!(entity instanceof Player) || state.isInvisible) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        boolean own = entity == mc.player;
        // Other players' capes show only when the capes module and its others option are both on.
        // The local player's own cape is gated inside localFlags instead.
        if (!own && (!PixoClient.on("capes") || !PixoClient.bool("capes", "others"))) {
            return;
        }
        int flags = own ? localFlags() : ClientPresence.capeFlags(entity.getUUID());
        // Skips when the cape is not enabled, or when the normal cape is hidden and this cape
        // cannot fill the elytra instead (ELYTRA is off or the chest slot is empty).
        if ((flags & ENABLED) == 0 || (!state.showCape && ((flags & ELYTRA) == 0 || state.chestEquipment.isEmpty()))) {
            return;
        }
        state.skin = skin(own ? localCape() : ClientPresence.capeId(entity.getUUID()), state.skin, flags);
        // The preserve-wings marker is set exactly when ELYTRA is off, which matches skin()
        // keeping original.elytra() in that case.
        carrier.pixo$preserveWings((flags & ELYTRA) == 0);
    }

    /**
     * Returns original unchanged when the cape is disabled, not ready, or has no uploaded frame
     * yet, so callers can always use the result.
     */
    public static PlayerSkin skin(String cape, PlayerSkin original, int flags) {
        if ((flags & ENABLED) == 0) {
            return original;
        }
        Entry entry = entry(cape);
        if (entry == null) {
            return original;
        }
        ClientAsset.Texture asset = entry.texture((flags & ANIMATE) != 0);
        if (asset == null) {
            return original;
        }
        if (entry.skins.size() > 128) {
            // Keeps the per-skin variant cache bounded.
            entry.skins.clear();
        }
        // The array is indexed by the full flag value. For example, flags 5 (ENABLED|ELYTRA)
        // builds one skin that uses the cape asset for both cape and elytra. The identity map keys
        // on the original skin object itself.
        PlayerSkin[] variants = entry.skins.computeIfAbsent(original, key -> new PlayerSkin[8]);
        if (variants[flags] == null) {
            variants[flags] = new PlayerSkin(original.body(), asset,
                    (flags & ELYTRA) != 0 ? asset : original.elytra(), original.model(), original.secure());
        }
        return variants[flags];
    }

    /**
     * Returns the registered id of the still (0) or animated (1) slot, or null while that slot has
     * nothing uploaded.
     */
    public static Identifier texture(String cape, boolean animate) {
        Entry entry = entry(cape);
        if (entry == null) {
            return null;
        }
        return entry.texture(animate) == null ? null : entry.ids[animate ? 1 : 0];
    }

    /**
     * Returns null until the asset manager reports the cape's package ready, so no entry exists
     * for a cape still downloading. The decoder thread is created lazily and is a daemon, so it
     * does not keep the JVM running.
     */
    private static Entry entry(String cape) {
        if (closed || CosmeticAssetManager.ready("cape:" + cape) == null) {
            return null;
        }
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Velredex cape decoder");
                t.setDaemon(true);
                return t;
            });
        }
        return entries.computeIfAbsent(CapeCatalog.get(cape).id(), Entry::new);
    }

    /**
     * One decoded cape: its frame cache, two GPU textures with their last uploaded frames, and the
     * state shared by the render thread and the decoder thread. That shared state is guarded by
     * the entry's monitor.
     */
    private static final class Entry {
        final String cape;
        final AssetDescriptor descriptor;
        final CosmeticPackage pack;
        final Identifier[] ids;
        final ClientAsset.Texture[] assets;
        final DynamicTexture[] textures = new DynamicTexture[2];
        /**
         * -1 means nothing has been uploaded to that slot; any other value is the frame index
         * currently in the texture.
         */
        final int[] uploaded = {-1, -1};
        final Map<PlayerSkin, PlayerSkin[]> skins = new IdentityHashMap<>();
        /**
         * Access-ordered, so iteration starts at the least recently read frame. decodeFrame evicts
         * from that end but never removes frame 0.
         */
        final LinkedHashMap<Integer, NativeImage> frames = new LinkedHashMap<>(16, 0.75F, true);
        CapeManifest manifest;
        /**
         * desired is the frame the renderer wants next. capacity is the frame cache limit, fixed
         * once the manifest is built.
         */
        int desired, capacity;
        boolean scheduled, disposed, failed;
        /**
         * retryAt is a System.nanoTime deadline set after a failed decode. lastUsed feeds the
         * one-minute idle eviction in tick.
         */
        long retryAt, started, lastUsed = System.nanoTime();

        Entry(String cape) {
            this.cape = cape;
            descriptor = CosmeticAssetManager.descriptor("cape:" + cape);
            pack = CosmeticAssetManager.ready(descriptor);
            ids = new Identifier[] {
                id("dynamic/" + cape + "_still"), id("dynamic/" + cape + "_animated")
            };
            assets = new ClientAsset.Texture[] {
                new ClientAsset.ResourceTexture(ids[0], ids[0]),
                new ClientAsset.ResourceTexture(ids[1], ids[1])
            };
        }

        /**
         * Called while rendering. It picks the frame for the current time, keeps at most one
         * decode job queued, and uploads to the slot's texture only when the frame differs from
         * the one already there.
         */
        synchronized ClientAsset.Texture texture(boolean animate) {
            lastUsed = System.nanoTime();
            // After a failure it returns null until five seconds have passed, then clears failed
            // and tries again.
            if (disposed || failed && lastUsed < retryAt) {
                return null;
            }
            failed = false;
            // Frame 0 is used before the manifest exists and for the still texture. Otherwise the
            // asset's fps and loop settings turn elapsed nanoTime seconds into a frame index.
            int frame = manifest == null || !animate ? 0
                    : CosmeticAssetManager.frame("cape:" + cape, lastUsed / 1_000_000_000.0);
            int slot = animate ? 1 : 0;
            // The still slot sets desired only while no animated texture exists, so it cannot pull
            // the decoder back to frame 0 during an animation.
            if (animate || textures[1] == null) {
                desired = frame;
            }
            // A decode is queued when the manifest is missing, when the wanted frame is not
            // cached, or, while animating, when either of the next two frames is missing.
            if (!scheduled && (manifest == null || !frames.containsKey(frame) || animate && needsAhead())) {
                scheduled = true;
                worker.execute(this::decode);
            }
            NativeImage image = frames.get(frame);
            // While the slot has nothing uploaded, it falls back to frame 0 so the texture gets
            // content as soon as the first frame decodes. Once a slot has a frame, a missing frame
            // simply keeps the old one.
            if (image == null && uploaded[slot] < 0) {
                image = frames.get(0);
                frame = 0;
            }
            if (image != null && uploaded[slot] != frame) {
                if (textures[slot] == null) {
                    // manifest is non-null here because image came from frames, which is filled
                    // only after the manifest is set.
                    textures[slot] =
                            new DynamicTexture("Velredex " + cape, manifest.width(), manifest.height(), false);
                    Minecraft.getInstance().getTextureManager().register(ids[slot], textures[slot]);
                }
                RenderSystem.getDevice()
                        .createCommandEncoder()
                        .writeToTexture(textures[slot].getTexture(), image);
                uploaded[slot] = frame;
            }
            // Null until the slot has content, which makes skin() fall back to the original skin.
            return uploaded[slot] < 0 ? null : assets[slot];
        }

        /**
         * True if either of the two frames after desired is missing, wrapping past the last frame.
         * With 10 frames and desired 9, it checks frames 0 and 1.
         */
        private boolean needsAhead() {
            for (int i = 1; i <= 2; i++) {
                if (!frames.containsKey((desired + i) % manifest.frames().size())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs on the decoder thread. The first run builds the manifest from the descriptor and
         * decodes frame 0; each run then decodes the desired frame and the two after it. PNG
         * decoding happens outside the lock, so the render thread is not held up.
         */
        private void decode() {
            try {
                if (manifest == null) {
                    AssetDescriptor asset = descriptor;
                    ArrayList<String> paths = new ArrayList<>();
                    for (int i = 0; i < asset.integer("frames"); i++) {
                        // Paths are zero-padded to three digits, e.g. frames/007.png for index 7.
                        paths.add(String.format(Locale.ROOT, "frames/%03d.png", i));
                    }
                    CapeManifest next = new CapeManifest(asset.integer("width"), asset.integer("height"),
                            asset.integer("fps"), List.copyOf(paths));
                    synchronized (this) {
                        if (disposed) {
                            return;
                        }
                        manifest = next;
                        long bytes = (long) next.width() * next.height() * 4L;
                        // The budget is 64 MiB if the whole animation fits in it, otherwise 32
                        // MiB. A 512x256 cape uses 524,288 bytes per frame, so 240 frames need 120
                        // MiB; the budget becomes 32 MiB and capacity 64 frames. At least 4 frames
                        // are kept, and never more than the cape has.
                        long budget = bytes * next.frames().size() <= 64L << 20 ? 64L << 20 : 32L << 20;
                        capacity = (int) Math.min(next.frames().size(), Math.max(4L, budget / bytes));
                    }
                    decodeFrame(0);
                    synchronized (this) {
                        started = System.nanoTime();
                    }
                }
                int target;
                synchronized (this) {
                    if (disposed) {
                        return;
                    }
                    // target is read once under the lock; a later change to desired is picked up
                    // by the next queued decode.
                    target = desired;
                }
                for (int i = 0; i <= 2; i++) {
                    decodeFrame((target + i) % manifest.frames().size());
                }
            } catch (Exception error) {
                synchronized (this) {
                    if (disposed) {
                        return;
                    }
                    failed = true;
                    retryAt = System.nanoTime() + 5_000_000_000L;
                }
                PixoClient.LOG.error("Could not decode cape {}; using original skin", cape, error);
            } finally {
                synchronized (this) {
                    // Cleared in finally so texture() can queue a new job even after an early
                    // return or an error.
                    scheduled = false;
                }
            }
        }

        /**
         * Skips frames already cached. The image is decoded without the lock and checked against
         * the manifest size. An interrupt from shutdownNow ends the job by throwing.
         */
        private void decodeFrame(int frame) throws IOException {
            synchronized (this) {
                if (disposed || frames.containsKey(frame)) {
                    return;
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Cape decode cancelled");
            }
            NativeImage image = ContentTextures.decode(
                    pack.read(manifest.frames().get(frame)), manifest.width(), manifest.height());
            if (image.getWidth() != manifest.width() || image.getHeight() != manifest.height()) {
                image.close();
                throw new IOException("Cape frame dimensions differ");
            }
            synchronized (this) {
                if (disposed) {
                    image.close();
                    return;
                }
                // Evicts the least recently read frame other than frame 0 until there is room.
                // Frame 0 stays, because texture() falls back to it.
                while (frames.size() >= capacity) {
                    Iterator<Map.Entry<Integer, NativeImage>> iterator = frames.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, NativeImage> old = iterator.next();
                        if (old.getKey() != 0) {
                            old.getValue().close();
                            iterator.remove();
                            break;
                        }
                    }
                }
                frames.put(frame, image);
            }
        }

        /**
         * Marks the entry dead so pending decoder steps drop their results. It then closes every
         * cached image and releases both registered textures.
         */
        synchronized void dispose() {
            disposed = true;
            frames.values().forEach(NativeImage::close);
            frames.clear();
            skins.clear();
            for (int i = 0; i < 2; i++) {
                if (textures[i] != null) {
                    Minecraft.getInstance().getTextureManager().release(ids[i]);
                    textures[i] = null;
                }
            }
        }
    }

    /**
     * An entry not read for more than 60 seconds is disposed and removed; it is recreated on its
     * next use.
     */
    public static void tick() {
        CosmeticAssetManager.tick();
        CapePhysics.tick();
        long now = System.nanoTime();
        entries.values().removeIf(entry -> {
            if (now - entry.lastUsed <= 60_000_000_000L) {
                return false;
            }
            entry.dispose();
            return true;
        });
    }

    /**
     * Disposes every entry and clears the related mesh and physics caches. Entries are rebuilt
     * lazily on the next render.
     */
    public static void invalidate() {
        HeadShieldMesh.clear();
        CapePhysics.clear();
        entries.values().forEach(Entry::dispose);
        entries.clear();
    }

    /**
     * Keeps an entry only while the asset manager still has a descriptor with the same hash, so an
     * updated cape is decoded again from its new package.
     */
    public static void prune() {
        entries.values().removeIf(entry -> {
            AssetDescriptor current = CosmeticAssetManager.descriptor("cape:" + entry.cape);
            if (current != null && current.hash().equals(entry.descriptor.hash())) {
                return false;
            }
            entry.dispose();
            return true;
        });
    }

    /**
     * Sets closed before disposing so entry() cannot recreate entries, then interrupts the decoder
     * with shutdownNow.
     */
    public static void close() {
        CosmeticAssetManager.close();
        closed = true;
        invalidate();
        if (worker != null) {
            worker.shutdownNow();
        }
    }

    private AnimatedCapes() {
    }
}
