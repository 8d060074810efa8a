/*
 * Keeps change counters for chunk columns in a 2048-slot hashed array and turns a box into a stamp
 * that grows whenever a chunk it touches, or everything, is marked changed. Counters only
 * increase, so any change gives a new stamp.
 */
package eu.velredex.client.performance;

import net.minecraft.world.phys.AABB;

/** Adapts loaded-chunk edits into the occlusion cache revision contract. */
public final class ChunkRevisions implements ConservativeOcclusion.Revisions {
	/**
	 * Different chunks may share a slot, which only causes extra invalidation.
	 */
	private final long[] versions = new long[2048];
	private long epoch;
	private long allChanges;

	public void changed(int chunkX, int chunkZ) {
		versions[index(chunkX, chunkZ)]++; allChanges++;
	}

	public void invalidateAll() {
		epoch++; allChanges++;
	}

	@Override
	public long revision(AABB box) {
		int minX = chunk(box.minX), minZ = chunk(box.minZ);
		// nextDown keeps a maximum on a chunk border, such as 32.0, in chunk 1 rather than chunk
		// 2.
		int maxX = chunk(Math.nextDown(box.maxX)), maxZ = chunk(Math.nextDown(box.maxZ));
		// A box spanning more than two chunks on an axis uses allChanges, which every change
		// bumps.
		if ((long) maxX - minX > 1 || (long) maxZ - minZ > 1) return allChanges;
		long stamp = epoch + versions[index(minX, minZ)];
		if (maxX != minX) stamp += versions[index(maxX, minZ)];
		if (maxZ != minZ) {
			stamp += versions[index(minX, maxZ)];
			if (maxX != minX) stamp += versions[index(maxX, maxZ)];
		}
		return stamp;
	}

	private static int chunk(double block) { return ((int) Math.floor(block)) >> 4; }

	private static int index(int x, int z) {
		int hash = x * -1640531527 ^ z * -2048144789;
		return (hash ^ (hash >>> 16)) & 2047;
	}
}
