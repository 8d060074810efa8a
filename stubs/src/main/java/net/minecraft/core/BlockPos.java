// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A block's whole-number position. */
public class BlockPos {
    protected int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    /** Squared distance from the block's centre to the point. */
    public double distToCenterSqr(Vec3 point) {
        double dx = x + 0.5 - point.x, dy = y + 0.5 - point.y, dz = z + 0.5 - point.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public boolean equals(Object o) { return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** A position a caller moves around in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
    }
}
