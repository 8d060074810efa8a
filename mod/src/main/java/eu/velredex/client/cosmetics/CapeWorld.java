/*
 * Holds a grid-aligned picture of nearby blocks, solid boxes plus four floats per fluid cell, in
 * coordinates relative to an integer origin. Each frame, frame() stores the cape's position, yaw,
 * pitch and scale. fluid, resolve and penetration use this to move cloth points between cape-local
 * and grid space. reset must come before box and water calls for the new area.
 */
package eu.velredex.client.cosmetics;

import java.util.Arrays;

/** Solid boxes and fluid cells of the nearby blocks, mapped into the cape's local frame. */
public final class CapeWorld {
    /**
     * Box volumes relative to the grid origin, each stored with identity axes.
     */
    public final CapeBody solids = new CapeBody();
    /**
     * Scratch buffers sized for 117 points, reused so each call allocates nothing.
     */
    private final float[] points = new float[351];
    private final float[] history = new float[points.length];
    private final float[] origin = new float[points.length];
    private float[] fluids = new float[0];
    private int bx, by, bz, sx, sy, sz;
    /**
     * Defaults of cos 1, sin 0 and scale 1 make the transforms neutral before frame() is called.
     * Note that cy is cos(yaw), not a cell coordinate.
     */
    private double x, y, z, cy = 1, sn, cp = 1, sp, size = 1;

    /**
     * The fluid array only grows; when large enough, just the used span is zeroed so stale cells
     * from a bigger area don't matter.
     */
    public void reset(int originX, int originY, int originZ, int spanX, int spanY, int spanZ) {
        bx = originX; by = originY; bz = originZ;
        sx = spanX; sy = spanY; sz = spanZ;
        solids.clear();
        int size = sx * sy * sz * 4;
        if (fluids.length < size) fluids = new float[size];
        else Arrays.fill(fluids, 0, size, 0f);
    }

    /**
     * Stores the box center minus the origin and its half extents, each padded by 0.012 so cloth
     * stops just short of the surface.
     */
    public void box(double x0, double y0, double z0, double x1, double y1, double z1) {
        float pad = 0.012f;
        solids.add((float) ((x0 + x1) * 0.5 - bx), (float) ((y0 + y1) * 0.5 - by),
                (float) ((z0 + z1) * 0.5 - bz), (float) (x1 - x0) * 0.5f + pad,
                (float) (y1 - y0) * 0.5f + pad, (float) (z1 - z0) * 0.5f + pad,
                1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f);
    }

    /**
     * Cells outside the span are silently dropped.
     */
    public void water(int wx, int wy, int wz, float level, float fx, float fy, float fz) {
        int index = index(wx - bx, wy - by, wz - bz);
        if (index < 0) return;
        fluids[index] = level;
        fluids[index + 1] = fx; fluids[index + 2] = fy; fluids[index + 3] = fz;
    }

    /**
     * Layout is y, then z, then x, four floats per cell. Example: span 3×2×4 and cell (1,1,2)
     * gives ((1·4+2)·3+1)·4 = 76.
     */
    private int index(int x, int y, int z) {
        return x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz
                ? -1 : ((y * sz + z) * sx + x) * 4;
    }

    public void frame(double ox, double oy, double oz, double yaw, double pitch, double scale) {
        x = ox - bx; y = oy - by; z = oz - bz;
        cy = Math.cos(yaw); sn = Math.sin(yaw);
        cp = Math.cos(pitch); sp = Math.sin(pitch);
        size = scale;
    }

    /**
     * out[0] is the immersion depth, ramping from 0 at the surface to 1 at 0.06 blocks below it.
     * out[1..3] is the flow in local units. Example: a cell at y 0 with level 0.5 and a point at
     * wy 0.47 gives 0.03/0.06 = 0.5. A dry cell or a point outside the area yields all zeros.
     */
    public void fluid(float lx, float ly, float lz, float[] out) {
        double py = cp * ly - sp * lz, pz = sp * ly + cp * lz;
        double wx = x + (cy * lx + sn * pz) * size;
        double wy = y - py * size;
        double wz = z + (sn * lx - cy * pz) * size;
        int cx = (int) Math.floor(wx), cy0 = (int) Math.floor(wy), cz = (int) Math.floor(wz);
        int index = index(cx, cy0, cz);
        out[3] = out[2] = out[1] = out[0] = 0f;
        if (index < 0 || fluids[index] <= 0f) return;
        out[0] = (float) Math.max(0, Math.min(1, (cy0 + fluids[index] - wy) / 0.06));
        double vx = (cy * fluids[index + 1] + sn * fluids[index + 3]) / size;
        double vy = -fluids[index + 2] / size;
        double vz = (sn * fluids[index + 1] - cy * fluids[index + 3]) / size;
        out[1] = (float) vx;
        out[2] = (float) (cp * vy + sp * vz);
        out[3] = (float) (-sp * vy + cp * vz);
    }

    /**
     * Only positions and previous are written back; rest is read in grid space and left untouched.
     */
    public void resolve(float[] positions, float[] previous, float[] rest) {
        if (solids.count() == 0) return;
        toWorld(positions, points);
        if (previous != null) toWorld(previous, history);
        if (rest != null) toWorld(rest, origin);
        solids.resolve(points, previous == null ? null : history, rest == null ? null : origin);
        toLocal(points, positions);
        if (previous != null) toLocal(history, previous);
    }

    private void toWorld(float[] source, float[] out) {
        for (int i = 0; i < source.length; i += 3) {
            double px = source[i], py = cp * source[i + 1] - sp * source[i + 2],
                    pz = sp * source[i + 1] + cp * source[i + 2];
            out[i] = (float) (x + (cy * px + sn * pz) * size);
            out[i + 1] = (float) (y - py * size);
            out[i + 2] = (float) (z + (sn * px - cy * pz) * size);
        }
    }

    /**
     * Exact inverse of toWorld: subtract the origin, undo yaw and scale, flip y back, then undo
     * pitch.
     */
    private void toLocal(float[] source, float[] out) {
        for (int i = 0; i < source.length; i += 3) {
            double wx = source[i] - x, wy = source[i + 1] - y, wz = source[i + 2] - z;
            double px = (cy * wx + sn * wz) / size;
            double py = -wy / size;
            double pz = (sn * wx - cy * wz) / size;
            out[i] = (float) px;
            out[i + 1] = (float) (cp * py + sp * pz);
            out[i + 2] = (float) (-sp * py + cp * pz);
        }
    }

    /**
     * Deepest overlap of any unpinned point, so pinned points at the body never count.
     */
    public float penetration(float[] source) {
        toWorld(source, points);
        float value = 0f;
        for (int i = 0; i < points.length; i += 3) {
            if (CapeCloth.pinned(i / 3)) continue;
            value = Math.max(value, solids.penetration(points[i], points[i + 1], points[i + 2]));
        }
        return value;
    }
}
