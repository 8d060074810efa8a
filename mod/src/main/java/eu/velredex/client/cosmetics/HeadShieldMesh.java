/*
 * Loads shield contour meshes for a design frame from its package on a single background thread
 * and gives the renderer finished vertex arrays. get does not wait for loading: on a miss it
 * queues the load and returns any already loaded mesh of the same asset, or null. At most four
 * loads are pending at once, and a failed key waits five seconds before it is tried again. Meshes
 * go into a 64 MiB ByteCache when shieldMeshes is on, and into a small least-recently-used
 * fallback map. A generation counter, raised by clear and by mode changes, makes older loads drop
 * their results.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.performance.ByteCache;
import eu.velredex.client.performance.Performance;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HeadShieldMesh {
    /**
     * The budget is 64 MiB at 4 bytes per float, and eviction does nothing extra.
     */
    private static final ByteCache<String, float[]> CACHE =
            new ByteCache<>(64L * 1024 * 1024, values -> values.length * 4L, values -> {});
    /**
     * Access-ordered, so removing the first key drops the least recently used mesh.
     */
    private static final LinkedHashMap<String, float[]> FALLBACK = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * A single daemon thread runs loads one at a time and does not keep the JVM running.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Velredex shield contours");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * PENDING holds keys with a load in flight, and RETRY maps a key to the nanoTime before which
     * it is not retried. Both are guarded by the class lock.
     */
    private static final Set<String> PENDING = new HashSet<>();
    private static final Map<String, Long> RETRY = new HashMap<>();
    private static long generation;
    private static boolean optimized;

    public static synchronized float[] get(ExtraCosmetics.Design design, int frame) {
        boolean enabled = Performance.shieldMeshes;
        // Applies a change of the performance setting before the lookup.
        mode(enabled);
        var descriptor = CosmeticAssetManager.descriptor(design.key());
        var asset = CosmeticAssetManager.ready(descriptor);
        if (descriptor == null || asset == null) return null;
        // Keyed by the asset hash plus the frame number.
        String key = descriptor.hash() + ":" + frame;
        var value = enabled ? CACHE.get(key) : FALLBACK.get(key);
        if (value != null) return value;
        // add comes last so a key is queued only when both limits pass, and only once while it is
        // in flight.
        if (PENDING.size() < 4 && System.nanoTime() >= RETRY.getOrDefault(key, 0L) && PENDING.add(key)) {
            long epoch = generation;
            WORK.execute(() -> {
                try {
                    // Reading and decoding happen outside the lock. Frame 7 reads
                    // "contours/007.bin".
                    var encoded = asset.read(String.format(Locale.ROOT, "contours/%03d.bin", frame));
                    var mesh = decode(design, encoded);
                    synchronized (HeadShieldMesh.class) {
                        // A clear or mode change since queuing makes this result stale.
                        if (epoch != generation) return;
                        if (optimized) CACHE.put(key, mesh);
                        FALLBACK.put(key, mesh);
                        while (FALLBACK.size() > 12) FALLBACK.remove(FALLBACK.keySet().iterator().next());
                    }
                } catch (Exception error) {
                    synchronized (HeadShieldMesh.class) {
                        if (epoch == generation) {
                            // The whole retry map is dropped at 256 entries to bound its size.
                            if (RETRY.size() >= 256) RETRY.clear();
                            RETRY.put(key, System.nanoTime() + 5_000_000_000L);
                        }
                    }
                } finally {
                    synchronized (HeadShieldMesh.class) {
                        // After a generation change, PENDING was already emptied by clear or mode.
                        if (epoch == generation) PENDING.remove(key);
                    }
                }
            });
        }
        // While the exact frame loads, a mesh of another frame of the same asset is shown instead.
        for (var old : FALLBACK.entrySet())
            if (old.getKey().startsWith(descriptor.hash() + ":")) return old.getValue();
        return null;
    }

    public static synchronized void clear() {
        generation++;
        CACHE.clear();
        FALLBACK.clear();
        PENDING.clear();
        RETRY.clear();
    }

    /**
     * Switching modes clears the cache, pending and retry state but keeps FALLBACK.
     */
    public static synchronized void mode(boolean enabled) {
        if (enabled == optimized) return;
        generation++;
        CACHE.clear();
        PENDING.clear();
        RETRY.clear();
        optimized = enabled;
    }

    // Layout: width, height, edge count, span count, then the spans (front and back faces), then the edges (sides).
    static float[] decode(ExtraCosmetics.Design design, byte[] encoded) {
        // Each quad is four vertices of x, y, z, u, v, nx, ny, nz. Perimeter 10 and 5 spans give
        // (10 + 10) * 32 = 640 floats. Short input ends in EOFException, and every IOException
        // becomes IllegalStateException, which the loading task catches.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            int width = in.readUnsignedShort();
            int height = in.readUnsignedShort();
            int perimeter = in.readInt();
            int spans = in.readInt();
            if (width < 1 || height < 1 || width > 2048 || height > 2048
                    || perimeter < 1 || perimeter > 20_000 || spans < 1 || spans > 20_000)
                throw new IOException("Invalid shield contour");
            var vertices = new float[(perimeter + 2 * spans) * 4 * 8];
            int at = 0;
            // The back face sits at z 0 and the front face depth in front of it, so depth 0.13
            // puts it at -0.13.
            float back = 0.0f;
            float front = back - design.depth();
            for (int row = 0; row < spans; row++) {
                int x0 = in.readUnsignedShort();
                int x1 = in.readUnsignedShort();
                int y = in.readUnsignedShort();
                if (x0 >= x1 || x1 > width || y >= height) throw new IOException("Invalid shield face");
                // Pixel coordinates are centred to -0.5..0.5 and later scaled in quad. With width
                // 64, x0 16 and x1 48 give u 0.25..0.75 and x -0.25..0.25.
                float u0 = x0 / (float) width;
                float u1 = x1 / (float) width;
                float v0 = y / (float) height;
                float v1 = (y + 1) / (float) height;
                float left = u0 - 0.5f, right = u1 - 0.5f;
                float topY = v0 - 0.5f, bottomY = v1 - 0.5f;
                // The front normal is -z and the back normal +z, and the back vertex order is
                // reversed so each face winds toward its normal.
                at = quad(vertices, at, new float[][]{
                        {left, topY, front, u0, v0}, {left, bottomY, front, u0, v1},
                        {right, bottomY, front, u1, v1}, {right, topY, front, u1, v0}
                }, design, 0, 0, -1);
                at = quad(vertices, at, new float[][]{
                        {left, topY, back, u0, v0}, {right, topY, back, u1, v0},
                        {right, bottomY, back, u1, v1}, {left, bottomY, back, u0, v1}
                }, design, 0, 0, 1);
            }
            for (int edge = 0; edge < perimeter; edge++) {
                int x = in.readUnsignedShort();
                int y = in.readUnsignedShort();
                int direction = in.readUnsignedByte();
                // Direction 0 keeps the defaults, a top wall with normal -y. 1 is bottom (+y), 2
                // is left (-x) and 3 is right (+x).
                if (x >= width || y >= height || direction > 3) throw new IOException("Invalid shield edge");
                float left = x / (float) width - 0.5f, right = (x + 1) / (float) width - 0.5f;
                float topY = y / (float) height - 0.5f, bottomY = (y + 1) / (float) height - 0.5f;
                // Side walls sample the pixel centre, so each wall takes one texel's colour.
                float u = (x + 0.5f) / width, v = (y + 0.5f) / height;
                float x0 = left, y0 = topY, x1 = right, y1 = topY, nx = 0, ny = -1;
                switch (direction) {
                    case 1 -> { x0 = right; y0 = bottomY; x1 = left; y1 = bottomY; ny = 1; }
                    case 2 -> { x0 = left; y0 = bottomY; x1 = left; y1 = topY; nx = -1; ny = 0; }
                    case 3 -> { x0 = right; y0 = topY; x1 = right; y1 = bottomY; nx = 1; ny = 0; }
                }
                at = quad(vertices, at, new float[][]{
                        {x0, y0, front, u, v}, {x1, y1, front, u, v},
                        {x1, y1, back, u, v}, {x0, y0, back, u, v}
                }, design, nx, ny, 0);
            }
            if (in.read() != -1) throw new IOException("Trailing shield contour data");
            // The filled array is handed to RoundShieldModel.withGrip, and its result is returned.
            return RoundShieldModel.withGrip(vertices, design);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load shield contour", error);
        }
    }

    /**
     * Scales x by width and y by height, copies z, uv and normal unchanged, and returns the next
     * write index, which is 32 past at.
     */
    private static int quad(float[] vertices, int at, float[][] points, ExtraCosmetics.Design design,
                            float normalX, float normalY, float normalZ) {
        for (var point : points) {
            vertices[at++] = point[0] * design.width();
            vertices[at++] = point[1] * design.height();
            vertices[at++] = point[2];
            vertices[at++] = point[3];
            vertices[at++] = point[4];
            vertices[at++] = normalX;
            vertices[at++] = normalY;
            vertices[at++] = normalZ;
        }
        return at;
    }

    private HeadShieldMesh() {}
}
