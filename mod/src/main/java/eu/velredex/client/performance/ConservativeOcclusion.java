/*
 * Decides whether a target box is hidden from a camera point by opaque blocks, keeping one cached
 * blocker per key and a shared budget of block reads per time window. hidden resets everything
 * when the world context or resource generation changes, reuses a cached blocker while it still
 * covers the target and is confirmed opaque, and otherwise, once the retry delay has passed or the
 * geometry has changed, marches cells from the camera toward the target centre with find. find
 * grows opaque cells into walls with expand, and covers accepts a blocker only if the segment to
 * every target corner passes through its interior. Invalid input, an empty budget and degenerate
 * geometry all answer visible.
 */
package eu.velredex.client.performance;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ConservativeOcclusion {
    @FunctionalInterface
    public interface Blocks {
        /**
         * Returns whether the block at these integer coordinates stops sight; called only while
         * read still has budget.
         */
        boolean opaque(int x, int y, int z);
    }
    @FunctionalInterface
    public interface Revisions {
        /**
         * Returns a revision for the blocks inside the given box, or Long.MIN_VALUE when none is
         * tracked, which forces a cached blocker to be re-read.
         */
        long revision(AABB blocker);
    }
    /**
     * Because this always yields Long.MIN_VALUE, the revision shortcut in hidden never applies and
     * every reuse re-reads the blocker's cells.
     */
    private static final Revisions UNTRACKED = box -> Long.MIN_VALUE;

    /**
     * Length of one budget window in units of now; since retry adds milliseconds times 1_000_000,
     * now is in nanoseconds and this is 50 ms.
     */
    private static final long WINDOW = 50_000_000L;
    /**
     * Serves both as the table size, which must stay a power of two for the index mask, and as the
     * number of block reads allowed per window.
     */
    private static final int CELLS_PER_WINDOW = 2048;
    /**
     * Shrinks blocker faces in crosses so that rays grazing an edge or face do not count as
     * blocked.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * Direct-mapped by key identity; a colliding key simply replaces the previous entry.
     */
    private final Entry[] entries = new Entry[CELLS_PER_WINDOW];
    private Object world;
    private long generation;
    private long window = Long.MIN_VALUE;
    /**
     * Block reads left in the current window; read decrements it and can drive it below zero.
     */
    private int remaining;

    private static final class Entry {
        Object key;
        AABB target, blocker;
        Vec3 camera;
        long retry;
        /**
         * Revision seen when the blocker was last confirmed; Long.MIN_VALUE never satisfies the
         * shortcut.
         */
        long verifiedRevision = Long.MIN_VALUE;
    }
    public void clear() {
        // Setting window to Long.MIN_VALUE makes the next hidden call start a fresh read budget.
        Arrays.fill(entries, null);
        world = null;
        window = Long.MIN_VALUE;
    }

    public boolean hidden(Object key, Object context, long resources, Vec3 camera,
            AABB target, long now, int intervalMs, boolean dynamic, Blocks blocks) {
        // Without revisions, every reused blocker is re-read from blocks.
        return hidden(key, context, resources, camera, target, now, intervalMs, dynamic, blocks, UNTRACKED);
    }

    public boolean hidden(Object key, Object context, long resources, Vec3 camera,
            AABB target, long now, int intervalMs, boolean dynamic, Blocks blocks, long blockRevision) {
        // A single revision value stands for every blocker, so any change to it invalidates all
        // cached blockers at once.
        return hidden(key, context, resources, camera, target, now, intervalMs, dynamic, blocks, box -> blockRevision);
    }

    public boolean hidden(Object key, Object context, long resources, Vec3 camera,
            AABB target, long now, int intervalMs, boolean dynamic, Blocks blocks, Revisions revisions) {
        // Context is compared by identity; a new world object or resource generation drops all
        // cached blockers.
        if (world != context || generation != resources) {
            clear();
            world = context;
            generation = resources;
        }

        long currentWindow = now / WINDOW;
        // The budget window advances before the early exits below, so even rejected calls roll it
        // over.
        if (currentWindow != window) {
            window = currentWindow;
            remaining = CELLS_PER_WINDOW;
        }
        // A camera inside the target can never be occluded from it, so it is reported visible.
        if (key == null || context == null || !valid(camera, target) || target.contains(camera)) {
            return false;
        }

        int hash = System.identityHashCode(key);
        // Folds high bits into low ones, then masks with 2047; for example hash 0x12345678 gives
        // 0x1234444C, whose low 11 bits are 0x44C, slot 1100.
        int index = (hash ^ (hash >>> 16)) & (entries.length - 1);
        Entry entry = entries[index];
        // On a collision the old key's blocker and retry time are lost along with its entry.
        if (entry == null || entry.key != key) {
            entry = new Entry();
            entry.key = key;
            entries[index] = entry;
        }

        // Value equality; on a fresh entry the stored camera is null, so this is false.
        boolean sameGeometry = camera.equals(entry.camera) && target.equals(entry.target);
        // A cached blocker is only worth checking if nothing moved or it still shadows every
        // corner of the new target.
        if (entry.blocker != null && (sameGeometry || covers(camera, target, entry.blocker))) {
            long revision = revisions.revision(entry.blocker);
            // A matching tracked revision skips the block reads; otherwise solid re-reads every
            // cell, which fails if the budget runs out mid-check.
            if ((revision != Long.MIN_VALUE && entry.verifiedRevision == revision)
                    || solid(entry.blocker, blocks)) {
                entry.verifiedRevision = revision;
                entry.camera = camera;
                entry.target = target;
                return true;
            }
        }
        // Past this point the cached blocker is stale or absent, so it is dropped before any new
        // search.
        entry.blocker = null;
        // Throttling applies only while camera and target stay identical; any movement allows an
        // immediate search.
        if (now < entry.retry && sameGeometry) return false;
        entry.camera = camera;
        entry.target = target;
        double distance = camera.distanceTo(target.getCenter());
        // Dynamic mode stretches the interval with distance: interval 100 at distance 48 gives
        // factor 3 and 300 ms, at distance 8 factor 1 and 100 ms; the result is clamped to
        // 16..1000 ms.
        long delay = (long) Math.max(16.0D, Math.min(1000.0D,
                intervalMs * (dynamic ? Math.max(1.0D, Math.min(4.0D, distance / 16.0D)) : 1.0D)));
        // The retry time is set before the budget and distance checks, so a skipped search still
        // waits a full delay unless the geometry changes.
        entry.retry = now + delay * 1_000_000L;
        if (remaining <= 0 || distance < 2.0D || distance > 128.0D) return false;
        // Targets closer than 2 or farther than 128 blocks are never searched and report visible.
        entry.blocker = find(camera, target, blocks);
        // Records the revision at discovery so a later call with the same revision can skip
        // re-reading.
        if (entry.blocker != null) entry.verifiedRevision = revisions.revision(entry.blocker);
        return entry.blocker != null;
    }

    private AABB find(Vec3 camera, AABB target, Blocks blocks) {
        // Walks a grid traversal along the segment from camera to target centre, parameterised so
        // that t = 1 is the centre.
        Vec3 end = target.getCenter();
        double dx = end.x - camera.x, dy = end.y - camera.y, dz = end.z - camera.z;
        int x = floor(camera.x), y = floor(camera.y), z = floor(camera.z);
        // Step direction per axis: -1, 0 or +1.
        int sx = Double.compare(dx, 0), sy = Double.compare(dy, 0), sz = Double.compare(dz, 0);
        // Parameter at which the segment first crosses a cell boundary on each axis; infinite on
        // an axis the segment does not move along.
        double tx = boundary(camera.x, x, dx), ty = boundary(camera.y, y, dy), tz = boundary(camera.z, z, dz);
        // Parameter distance between successive boundaries on each axis.
        double stepx = dx == 0.0D ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dx);
        double stepy = dy == 0.0D ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dy);
        double stepz = dz == 0.0D ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dz);

        // Stops after 96 cells, when the budget is spent, or once the next boundary lies beyond
        // the target centre.
        for (int steps = 0; steps < 96 && remaining > 0 && Math.min(tx, Math.min(ty, tz)) < 1.0D; steps++) {
            // Steps along the axis whose boundary comes first; ties go to x, then y.
            if (tx <= ty && tx <= tz) { x += sx; tx += stepx; }
            else if (ty <= tz) { y += sy; ty += stepy; }
            else { z += sz; tz += stepz; }
            // Each cell costs one unit of budget whether or not it turns out opaque.
            if (!read(x, y, z, blocks)) continue;

            AABB cell = new AABB(x, y, z, x + 1, y + 1, z + 1);
            // Cells touching the target or holding the camera are skipped because covers rejects
            // them anyway.
            if (cell.intersects(target) || cell.contains(camera)) continue;
            if (covers(camera, target, cell)) return cell;

            // Picks the axis where the ray moves most as the wall normal, ties to x then y; for dx
            // 3, dy -5, dz 1 the normal is y, so the wall grows along z and then x.
            int normal = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? 0
                    : (Math.abs(dy) >= Math.abs(dz) ? 1 : 2);
            AABB wall = expand(cell, (normal + 1) % 3, blocks);
            wall = expand(wall, (normal + 2) % 3, blocks);
            if (covers(camera, target, wall)) return wall;
        }
        return null;
    }

    private AABB expand(AABB box, int axis, Blocks blocks) {
        // Grows the box by up to two cells toward each side along one axis, so a single cell
        // becomes at most five wide.
        for (int direction = -1; direction <= 1; direction += 2) {
            for (int count = 0; count < 2 && remaining > 0; count++) {
                AABB next = new AABB(
                        box.minX - (axis == 0 && direction < 0 ? 1 : 0),
                        box.minY - (axis == 1 && direction < 0 ? 1 : 0),
                        box.minZ - (axis == 2 && direction < 0 ? 1 : 0),
                        box.maxX + (axis == 0 && direction > 0 ? 1 : 0),
                        box.maxY + (axis == 1 && direction > 0 ? 1 : 0),
                        box.maxZ + (axis == 2 && direction > 0 ? 1 : 0));
                // The whole enlarged box is re-read, including cells already checked, and growth
                // in this direction stops at the first box that is not fully opaque.
                if (!solid(next, blocks)) break;
                box = next;
            }
        }
        return box;
    }

    private boolean solid(AABB box, Blocks blocks) {
        // Boxes reaching here lie on whole-block coordinates, so the int casts and exclusive max
        // bounds visit exactly their cells.
        for (int x = (int) box.minX; x < box.maxX; x++)
            for (int y = (int) box.minY; y < box.maxY; y++)
                for (int z = (int) box.minZ; z < box.maxZ; z++)
                    if (!read(x, y, z, blocks)) return false;
        return true;
    }

    /**
     * Post-decrement checks the budget before it drops, and short-circuiting skips blocks.opaque
     * once the budget is spent.
     */
    private boolean read(int x, int y, int z, Blocks blocks) { return remaining-- > 0 && blocks.opaque(x, y, z); }
    private static int floor(double value) { return (int) Math.floor(value); }

    private static double boundary(double origin, int cell, double delta) {
        // For origin 3.25 in cell 3, delta 2 gives (4 - 3.25) / 2 = 0.375; delta -2 gives (3 -
        // 3.25) / -2 = 0.125.
        return delta == 0.0D ? Double.POSITIVE_INFINITY : ((delta > 0.0D ? cell + 1 : cell) - origin) / delta;
    }

    private static boolean valid(Vec3 camera, AABB box) {
        // Non-finite coordinates or a zero-size target would make the traversal and slab maths
        // meaningless, so such input counts as visible.
        return Double.isFinite(camera.x) && Double.isFinite(camera.y) && Double.isFinite(camera.z)
                && Double.isFinite(box.minX) && Double.isFinite(box.minY) && Double.isFinite(box.minZ)
                && Double.isFinite(box.maxX) && Double.isFinite(box.maxY) && Double.isFinite(box.maxZ)
                && box.getSize() > 0.0D;
    }

    /** Conservative corner shadow volume; degenerate cases are treated as visible. */
    static boolean covers(Vec3 camera, AABB target, AABB blocker) {
        // A blocker overlapping the target or holding the camera cannot lie strictly between them.
        if (target.intersects(blocker) || blocker.contains(camera)) return false;
        // Bits 0, 1 and 2 of corner select max over min on x, y and z; corner 5 is binary 101,
        // which gives maxX, minY, maxZ.
        for (int corner = 0; corner < 8; corner++) {
            double px = (corner & 1) == 0 ? target.minX : target.maxX;
            double py = (corner & 2) == 0 ? target.minY : target.maxY;
            double pz = (corner & 4) == 0 ? target.minZ : target.maxZ;
            if (!crosses(camera.x, camera.y, camera.z, px, py, pz, blocker)) return false;
        }
        return true;
    }

    private static boolean crosses(double x, double y, double z, double px, double py, double pz, AABB b) {
        // Slab test on the segment from camera (t = 0) to corner (t = 1), narrowing [enter, exit]
        // one axis at a time.
        double enter = 0.0D, exit = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            double start = axis == 0 ? x : (axis == 1 ? y : z);
            double delta = (axis == 0 ? px : (axis == 1 ? py : pz)) - start;
            // Bounds are pulled inward by EPSILON so only a strict pass through the interior
            // counts.
            double min = (axis == 0 ? b.minX : (axis == 1 ? b.minY : b.minZ)) + EPSILON;
            double max = (axis == 0 ? b.maxX : (axis == 1 ? b.maxY : b.maxZ)) - EPSILON;
            // A segment that barely moves on this axis must already lie strictly inside the slab
            // or it misses the box.
            if (Math.abs(delta) < EPSILON) {
                if (start <= min || start >= max) return false;
                continue;
            }
            double t0 = (min - start) / delta, t1 = (max - start) / delta;
            enter = Math.max(enter, Math.min(t0, t1));
            exit = Math.min(exit, Math.max(t0, t1));
            // Once the interval is empty the segment misses the box.
            if (enter >= exit) return false;
        }
        // The entry point must fall strictly between camera and corner, so the blocker really sits
        // between them.
        return enter > EPSILON && enter < 1.0 - EPSILON && exit > enter;
    }
}
