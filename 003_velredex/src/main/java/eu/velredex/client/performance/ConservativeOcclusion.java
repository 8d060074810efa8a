/*
 * Decides whether a target box is hidden from a camera point by stepping through the block grid
 * along the ray from the camera to the target's centre and looking for an opaque block, or a wall
 * grown from one, that every segment from the camera to the target's eight corners passes through.
 * Results are cached per key in a 2048-slot table. A cached blocker is reused while its Revisions
 * stamp is unchanged or its cells still read opaque. All block reads share a budget of 2048 per
 * window, and a search that runs out reports not hidden.
 */
package eu.velredex.client.performance;

import java.util.Arrays;

import net.minecraft.class_238;
import net.minecraft.class_243;

/** Timesliced exact voxel occlusion proof. The verified blocker remains
 *  authoritative until a loaded block changes, causing conservative
 *  invalidation before any further reuse. */
public final class ConservativeOcclusion {
	/** Monotonic revision of a spatial region; changing within the box invalidates a blocker. */
	@FunctionalInterface public interface Revisions { long revision(class_238 box); }

	private static final Revisions UNTRACKED = box -> Long.MIN_VALUE;
	/**
	 * Fifty million units of now, which is nanoseconds since retry adds milliseconds times
	 * 1_000_000, so each window is 50 ms.
	 */
	private static final long WINDOW = 50_000_000L;
	private static final int CELLS_PER_WINDOW = 2048;
	/**
	 * Shrinks the blocker inside crosses, so a segment that only grazes a face or edge does not
	 * count as passing through it.
	 */
	private static final double EPSILON = 1.0e-6;
	@FunctionalInterface public interface Blocks { boolean opaque(int x, int y, int z); }

	private static final class Entry {
		/**
		 * retry is the time before which a miss with unchanged geometry is not searched again;
		 * verifiedRevision is the stamp seen when the blocker was last confirmed.
		 */
		Object key; class_243 camera; class_238 target, blocker; long retry, verifiedRevision = Long.MIN_VALUE;
	}
	private final Entry[] entries = new Entry[2048];
	private Object world; private long generation; private long window = Long.MIN_VALUE;
	private int remaining;

	/**
	 * Setting window to Long.MIN_VALUE makes the next call start a new window and refill the
	 * budget.
	 */
	public void clear() { Arrays.fill(entries, null); world = null; window = Long.MIN_VALUE; }

	public boolean hidden(Object key, Object context, long resources, class_243 camera, class_238 target, long now,
			int intervalMs, boolean dynamicInterval, Blocks blocks) {
		// No revision tracking, so every reuse of a blocker costs a full re-read of its cells.
		return hidden(key, context, resources, camera, target, now, intervalMs, dynamicInterval, blocks, UNTRACKED);
	}

	public boolean hidden(Object key, Object context, long resources, class_243 camera, class_238 target, long now,
			int intervalMs, boolean dynamicInterval, Blocks blocks, long blockRevision) {
		// Every box gets the same stamp, so a blocker is reused without reads until the caller
		// passes a different value.
		return hidden(key, context, resources, camera, target, now, intervalMs, dynamicInterval, blocks, box -> blockRevision);
	}

	public boolean hidden(Object key, Object context, long resources, class_243 camera, class_238 target, long now,
			int intervalMs, boolean dynamicInterval, Blocks blocks, Revisions revisions) {
		// Identity comparison: a new context or resources object drops every cached entry.
		if (world != context || generation != resources) { clear(); world = context; generation = resources; }
		long currentWindow = now / WINDOW;
		// The budget refills before any early return, so even rejected calls advance the window.
		if (currentWindow != window) { window = currentWindow; remaining = CELLS_PER_WINDOW; }
		if (key == null || context == null || !valid(camera, target) || target.method_1006(camera)) return false;
		int mixed = System.identityHashCode(key);
		// Folds the high half of the identity hash into the low bits and masks to 0..2047; for
		// example 0x12345678 ^ 0x1234 = 0x1234444C, and & 2047 gives slot 1100.
		var entry = entries[(mixed ^ (mixed >>> 16)) & (entries.length - 1)];
		if (entry == null || entry.key != key) {
			(entry = new Entry()).key = key;
			entries[(mixed ^ (mixed >>> 16)) & (entries.length - 1)] = entry;
		}
		// False on a fresh entry, whose camera is still null.
		boolean sameGeometry = camera.equals(entry.camera) && target.equals(entry.target);
		// A blocker is tried again when the geometry is unchanged or when it still covers the new
		// camera and target.
		if (entry.blocker != null && (sameGeometry || covers(camera, target, entry.blocker))) {
			long revision = revisions.revision(entry.blocker);
			// && binds before ||: a tracked stamp that matches accepts with no reads; otherwise
			// solid re-reads every cell, and a spent budget makes that read fail.
			if (revision != Long.MIN_VALUE && entry.verifiedRevision == revision || solid(entry.blocker, blocks)) {
				entry.verifiedRevision = revision;
				entry.camera = camera; entry.target = target; return true;
			}
		}
		entry.blocker = null;
		// Throttles misses: unchanged geometry before the retry time returns not hidden without
		// searching.
		if (now < entry.retry && sameGeometry) return false;
		entry.camera = camera; entry.target = target;
		double distance = camera.method_1022(target.method_1005());
		double factor = dynamicInterval ? Math.max(1.0, Math.min(4.0, distance / 16.0)) : 1.0;
		// Clamped to 16..1000 ms; for example 100 ms at distance 48 with dynamicInterval gives
		// factor 3 and a 300 ms retry.
		long retryMs = (long) Math.max(16.0, Math.min(1000.0, intervalMs * factor));
		entry.retry = now + retryMs * 1_000_000L;
		// The retry time is already set, so a skipped search is not repeated before it.
		if (remaining <= 0 || distance < 2.0 || distance > 128.0) return false;
		entry.blocker = find(camera, target, blocks);
		// Stores the stamp of the new blocker so later calls can reuse it without reading.
		if (entry.blocker != null) entry.verifiedRevision = revisions.revision(entry.blocker);
		return entry.blocker != null;
	}

	/**
	 * Steps cell by cell from the camera's cell toward the target centre. Each opaque cell is
	 * tried alone, then as a wall widened across the two axes other than the ray's main one.
	 */
	private class_238 find(class_243 camera, class_238 target, Blocks blocks) {
		class_243 center = target.method_1005(); double dx = center.field_1352 - camera.field_1352, dy = center.field_1351 - camera.field_1351, dz = center.field_1350 - camera.field_1350;
		int x = floor(camera.field_1352), y = floor(camera.field_1351), z = floor(camera.field_1350);
		int sx = Double.compare(dx, 0), sy = Double.compare(dy, 0), sz = Double.compare(dz, 0);
		// Ray parameter, as a fraction of the camera-to-centre vector, at which the next cell
		// boundary on each axis is crossed.
		double tx = boundary(camera.field_1352, x, dx), ty = boundary(camera.field_1351, y, dy), tz = boundary(camera.field_1350, z, dz);
		double stepx = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
		double stepy = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
		double stepz = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
		// Stops after 96 cells, when the budget is spent, or once the next boundary lies past the
		// target centre at t = 1.
		for (int steps = 0; steps < 96 && remaining > 0 && Math.min(tx, Math.min(ty, tz)) < 1; steps++) {
			// Moves along the axis whose boundary comes first; ties go to x, then y.
			if (tx <= ty && tx <= tz) { x += sx; tx += stepx; }
			else if (ty <= tz) { y += sy; ty += stepy; }
			else { z += sz; tz += stepz; }
			if (!read(x, y, z, blocks)) continue;
			class_238 block = new class_238(x, y, z, x + 1, y + 1, z + 1);
			// Applies the same exclusions that covers checks first, before any cells are spent on
			// expanding.
			if (block.method_994(target) || block.method_1006(camera)) continue;
			if (covers(camera, target, block)) return block;
			// Main axis of the ray; for dx=5, dy=1, dz=-3 it is x, so the wall grows along y and
			// then z.
			int axis = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? 0 : (Math.abs(dy) >= Math.abs(dz) ? 1 : 2);
			class_238 wall = expand(block, (axis + 1) % 3, blocks);
			wall = expand(wall, (axis + 2) % 3, blocks);
			if (covers(camera, target, wall)) return wall;
		}
		return null;
	}

	private class_238 expand(class_238 box, int axis, Blocks blocks) {
		// Grows up to two cells toward the negative side, then up to two toward the positive side,
		// so one cell can become five along the axis.
		for (int direction = -1; direction <= 1; direction += 2) for (int count = 0; count < 2 && remaining > 0; count++) {
			class_238 next = new class_238(box.field_1323 - (axis == 0 && direction < 0 ? 1 : 0), box.field_1322 - (axis == 1 && direction < 0 ? 1 : 0),
					box.field_1321 - (axis == 2 && direction < 0 ? 1 : 0), box.field_1320 + (axis == 0 && direction > 0 ? 1 : 0),
					box.field_1325 + (axis == 1 && direction > 0 ? 1 : 0), box.field_1324 + (axis == 2 && direction > 0 ? 1 : 0));
			// A slab that is not fully opaque ends growth in this direction only. Each try
			// re-reads the whole grown box.
			if (!solid(next, blocks)) break;
			box = next;
		}
		return box;
	}

	private boolean solid(class_238 box, Blocks blocks) {
		// The box has whole-number corners here, so the casts are exact.
		for (int x = (int) box.field_1323; x < box.field_1320; x++) for (int y = (int) box.field_1322; y < box.field_1325; y++)
			for (int z = (int) box.field_1321; z < box.field_1324; z++) if (!read(x, y, z, blocks)) return false;
		return true;
	}

	private boolean read(int x, int y, int z, Blocks blocks) {
		// The post-decrement spends one unit even when the block is not opaque. Once the budget is
		// gone the answer is false without calling blocks.
		return remaining-- > 0 && blocks.opaque(x, y, z);
	}

	private static int floor(double value) { return (int) Math.floor(value); }

	private static double boundary(double origin, int cell, double delta) {
		// For origin 3.25 in cell 3: delta 2 gives (4 - 3.25) / 2 = 0.375, and delta -2 gives (3 -
		// 3.25) / -2 = 0.125.
		return delta == 0 ? Double.POSITIVE_INFINITY : ((delta > 0 ? cell + 1 : cell) - origin) / delta;
	}

	private static boolean valid(class_243 camera, class_238 box) {
		return Double.isFinite(camera.field_1352) && Double.isFinite(camera.field_1351) && Double.isFinite(camera.field_1350)
				&& Double.isFinite(box.field_1323) && Double.isFinite(box.field_1322) && Double.isFinite(box.field_1321)
				&& Double.isFinite(box.field_1320) && Double.isFinite(box.field_1325) && Double.isFinite(box.field_1324)
				&& box.method_995() > 0;
	}

	static boolean covers(class_243 camera, class_238 target, class_238 blocker) {
		if (target.method_994(blocker) || blocker.method_1006(camera)) return false;
		// Bits 0, 1 and 2 of corner pick the minimum or maximum x, y and z of the target.
		for (int corner = 0; corner < 8; corner++) {
			double px = (corner & 1) == 0 ? target.field_1323 : target.field_1320;
			double py = (corner & 2) == 0 ? target.field_1322 : target.field_1325;
			double pz = (corner & 4) == 0 ? target.field_1321 : target.field_1324;
			if (!crosses(camera.field_1352, camera.field_1351, camera.field_1350, px, py, pz, blocker)) return false;
		}
		return true;
	}

	/**
	 * Clips the segment, with parameter 0 at the camera and 1 at the corner, against the shrunk
	 * box one axis at a time, narrowing [enter, exit].
	 */
	private static boolean crosses(double x, double y, double z, double px, double py, double pz, class_238 box) {
		double enter = 0.0, exit = 1.0;
		for (int axis = 0; axis < 3; axis++) {
			double start = axis == 0 ? x : axis == 1 ? y : z;
			double delta = (axis == 0 ? px : axis == 1 ? py : pz) - start;
			double min = (axis == 0 ? box.field_1323 : axis == 1 ? box.field_1322 : box.field_1321) + EPSILON;
			double max = (axis == 0 ? box.field_1320 : axis == 1 ? box.field_1325 : box.field_1324) - EPSILON;
			// A segment parallel to this axis must lie strictly inside the box's range on it.
			if (Math.abs(delta) < EPSILON) { if (start <= min || start >= max) return false; continue; }
			double t0 = (min - start) / delta, t1 = (max - start) / delta;
			enter = Math.max(enter, Math.min(t0, t1)); exit = Math.min(exit, Math.max(t0, t1));
			if (enter >= exit) return false;
		}
		// Entry must fall strictly between the two ends, so a segment that starts or ends inside
		// the box is not counted as blocked.
		return enter > EPSILON && enter < 1.0 - EPSILON && exit > enter;
	}
}
