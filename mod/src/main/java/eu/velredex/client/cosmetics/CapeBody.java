/*
 * Pushes the vertices of a 9-by-13 cloth grid (117 vertices, three floats each) out of a set of
 * oriented boxes. Boxes are registered with add, which stores each as 21 floats: a center,
 * half-extents, three axis vectors and a world-space bounding box used for cheap rejection. clear
 * empties the set between rebuilds. resolve moves the vertices directly: it selects the boxes near
 * the cloth, runs contact twice per vertex, then uses resolveJoint for points still stuck where
 * boxes overlap. resolveSurface tests sample points inside each quad and spreads their corrections
 * onto the quad's corners. Vertices reported by CapeCloth.pinned are never moved.
 */
package eu.velredex.client.cosmetics;

import java.util.Arrays;

public final class CapeBody {
    /**
     * Floats per box: 0-2 center, 3-5 half-extents, 6-8, 9-11 and 12-14 the box's x, y and z axes,
     * 15-17 and 18-20 the world-space min and max corners.
     */
    private static final int STRIDE = 21;
    /**
     * Starts with room for six boxes; add doubles it when full.
     */
    private float[] boxes = new float[6 * STRIDE];
    /**
     * Offsets into boxes (index * STRIDE, not indices) of the boxes select found near the cloth;
     * only the first activeCount entries belong to the current resolve.
     */
    private int[] active = new int[6];
    private int activeCount;
    private int count;
    /**
     * Running total of corrections made by contact; clear does not reset it.
     */
    private long contacts;
    /**
     * Scratch sample point reused by each surfaceContact call, corrected in place by contact and
     * resolveJoint.
     */
    private final float[] surface = new float[3];
    /**
     * The same sample interpolated from renderBase, used as the start of the swept test.
     */
    private final float[] surfaceStart = new float[3];

    /**
     * Catches contacts the vertex tests miss, since a box can reach into a quad's interior while
     * all four corners stay outside it. Each of the 96 quads whose corner bounds overlap some
     * box's world bounds is sampled at nine interior points; previous and renderBase may be null.
     */
    public void resolveSurface(float[] position, float[] previous, float[] renderBase) {
        if (count == 0) return;
        for (int row = 0; row < 12; row++) for (int column = 0; column < 8; column++) {
            // Vertex index row * 9 + column times three floats; the row below is 9 vertices, 27
            // floats, further on. E.g. row 1, column 2 gives topLeft 33, topRight 36, bottomLeft
            // 60, bottomRight 63.
            int topLeft = (row * 9 + column) * 3;
            int topRight = topLeft + 3;
            int bottomLeft = topLeft + 27;
            int bottomRight = bottomLeft + 3;
            float minX = Math.min(Math.min(position[topLeft], position[topRight]),
                    Math.min(position[bottomRight], position[bottomLeft]));
            float maxX = Math.max(Math.max(position[topLeft], position[topRight]),
                    Math.max(position[bottomRight], position[bottomLeft]));
            float minY = Math.min(Math.min(position[topLeft + 1], position[topRight + 1]),
                    Math.min(position[bottomRight + 1], position[bottomLeft + 1]));
            float maxY = Math.max(Math.max(position[topLeft + 1], position[topRight + 1]),
                    Math.max(position[bottomRight + 1], position[bottomLeft + 1]));
            float minZ = Math.min(Math.min(position[topLeft + 2], position[topRight + 2]),
                    Math.min(position[bottomRight + 2], position[bottomLeft + 2]));
            float maxZ = Math.max(Math.max(position[topLeft + 2], position[topRight + 2]),
                    Math.max(position[bottomRight + 2], position[bottomLeft + 2]));
            boolean possible = false;
            // Stops at the first box whose world bounds strictly overlap the quad's; bounds that
            // only touch do not count.
            for (int index = 0; index < count && !possible; index++) {
                int box = index * STRIDE;
                possible = maxX > boxes[box + 15] && maxY > boxes[box + 16] && maxZ > boxes[box + 17]
                        && minX < boxes[box + 18] && minY < boxes[box + 19] && minZ < boxes[box + 20];
            }
            // u and v take 0.25, 0.5 and 0.75, so every sample lies strictly inside the quad.
            if (!possible) continue;
            // Sample a 3x3 grid of interior points on the quad.
            for (int u = 1; u <= 3; u++) for (int v = 1; v <= 3; v++) surfaceContact(
                    position, previous, renderBase, topLeft, topRight, bottomRight, bottomLeft,
                    u * 0.25f, v * 0.25f);
        }
    }

    /**
     * Corrects one bilinear sample (u across, v down) and moves the quad's corners so that the
     * sample lands on its corrected point.
     */
    private void surfaceContact(float[] position, float[] previous, float[] renderBase,
                                int topLeft, int topRight, int bottomRight, int bottomLeft, float u, float v) {
        // Bilinear weights sum to 1 for any u and v; e.g. u = 0.25, v = 0.75 gives 0.1875, 0.0625,
        // 0.1875 and 0.5625.
        float weightTopLeft = (1f - u) * (1f - v);
        float weightTopRight = u * (1f - v);
        float weightBottomRight = u * v;
        float weightBottomLeft = (1f - u) * v;
        for (int axis = 0; axis < 3; axis++) {
            surface[axis] = position[topLeft + axis] * weightTopLeft + position[topRight + axis] * weightTopRight
                    + position[bottomRight + axis] * weightBottomRight
                    + position[bottomLeft + axis] * weightBottomLeft;
            // Without renderBase, surfaceStart keeps old values, but contact then receives null
            // instead of it.
            if (renderBase != null) surfaceStart[axis] = renderBase[topLeft + axis] * weightTopLeft
                    + renderBase[topRight + axis] * weightTopRight
                    + renderBase[bottomRight + axis] * weightBottomRight
                    + renderBase[bottomLeft + axis] * weightBottomLeft;
        }
        // Uncorrected sample, kept to measure the displacement afterwards.
        float x = surface[0], y = surface[1], z = surface[2];
        // Samples no deeper than 0.0002 inside any box are left alone.
        if (penetration(x, y, z) <= 0.0002f) return;
        // previous is null here, so the sample carries no velocity; the corners' previous
        // positions are shifted below instead.
        for (int index = 0; index < count; index++) contact(
                surface, null, renderBase == null ? null : surfaceStart, 0, index * STRIDE);
        // Still inside, as where boxes overlap: take the shortest push that clears every box.
        if (penetration(surface[0], surface[1], surface[2]) > 0.0002f) resolveJoint(surface, null, 0);
        // Float offset divided by three is the vertex index; pinned corners get zero weight so
        // they stay put.
        if (CapeCloth.pinned(topLeft / 3)) weightTopLeft = 0f;
        if (CapeCloth.pinned(topRight / 3)) weightTopRight = 0f;
        if (CapeCloth.pinned(bottomRight / 3)) weightBottomRight = 0f;
        if (CapeCloth.pinned(bottomLeft / 3)) weightBottomLeft = 0f;
        // Dividing by the sum of squared weights makes the sample move by exactly its
        // displacement, because the interpolated shift is delta times that same sum. E.g. at u = v
        // = 0.5 with no pins each weight is 0.25, the sum is 0.25, delta is four times the
        // displacement and each corner moves by the full displacement.
        float sum = weightTopLeft * weightTopLeft + weightTopRight * weightTopRight
                + weightBottomRight * weightBottomRight + weightBottomLeft * weightBottomLeft;
        // All four corners pinned: nothing can move.
        if (sum < 1.0e-6f) return;
        // Spread the sample's displacement back onto the unpinned corners.
        for (int axis = 0; axis < 3; axis++) {
            float delta = (surface[axis] - (axis == 0 ? x : axis == 1 ? y : z)) / sum;
            position[topLeft + axis] += delta * weightTopLeft;
            position[topRight + axis] += delta * weightTopRight;
            position[bottomRight + axis] += delta * weightBottomRight;
            position[bottomLeft + axis] += delta * weightBottomLeft;
            // Shifting previous by the same amount keeps each corner's implied velocity (position
            // minus previous) unchanged.
            if (previous != null) {
                previous[topLeft + axis] += delta * weightTopLeft;
                previous[topRight + axis] += delta * weightTopRight;
                previous[bottomRight + axis] += delta * weightBottomRight;
                previous[bottomLeft + axis] += delta * weightBottomLeft;
            }
        }
    }

    /**
     * Forgets all boxes but keeps the array capacity and the contacts total.
     */
    public void clear() {
        count = 0;
    }

    public int count() {
        return count;
    }

    public long contacts() {
        return contacts;
    }

    /**
     * Registers an oriented box from its center, half-extents and three axis vectors, which the
     * contact tests use as a basis by projecting offsets onto them with dot products. Boxes with a
     * non-finite value or a half-extent of zero or less are dropped silently.
     */
    public void add(float centerX, float centerY, float centerZ,
                    float radiusX, float radiusY, float radiusZ,
                    float xAxisX, float xAxisY, float xAxisZ,
                    float yAxisX, float yAxisY, float yAxisZ,
                    float zAxisX, float zAxisY, float zAxisZ) {
        // One sum is NaN or infinite if any term is, so a single check covers all fifteen values.
        if (!Float.isFinite(centerX + centerY + centerZ + radiusX + radiusY + radiusZ
                + xAxisX + xAxisY + xAxisZ + yAxisX + yAxisY + yAxisZ + zAxisX + zAxisY + zAxisZ)
                || Math.min(radiusX, Math.min(radiusY, radiusZ)) <= 0f) return;
        // Full: double the capacity, e.g. 126 to 252 floats, six to twelve boxes.
        if (count * STRIDE == boxes.length) boxes = Arrays.copyOf(boxes, boxes.length * 2);
        int base = count++ * STRIDE;
        boxes[base] = centerX; boxes[base + 1] = centerY; boxes[base + 2] = centerZ;
        boxes[base + 3] = radiusX; boxes[base + 4] = radiusY; boxes[base + 5] = radiusZ;
        boxes[base + 6] = xAxisX; boxes[base + 7] = xAxisY; boxes[base + 8] = xAxisZ;
        boxes[base + 9] = yAxisX; boxes[base + 10] = yAxisY; boxes[base + 11] = yAxisZ;
        boxes[base + 12] = zAxisX; boxes[base + 13] = zAxisY; boxes[base + 14] = zAxisZ;

        // Half-width of the rotated box along world X, where each axis adds the size of its X
        // component times its half-extent. E.g. world-aligned axes give spanX = radiusX; an x axis
        // (0.6, 0, 0.8), y axis (0, 1, 0), z axis (-0.8, 0, 0.6) and half-extents 1, 2, 3 give 0.6
        // + 0 + 2.4 = 3.0.
        float spanX = Math.abs(xAxisX) * radiusX + Math.abs(yAxisX) * radiusY + Math.abs(zAxisX) * radiusZ;
        float spanY = Math.abs(xAxisY) * radiusX + Math.abs(yAxisY) * radiusY + Math.abs(zAxisY) * radiusZ;
        float spanZ = Math.abs(xAxisZ) * radiusX + Math.abs(yAxisZ) * radiusY + Math.abs(zAxisZ) * radiusZ;
        boxes[base + 15] = centerX - spanX; boxes[base + 16] = centerY - spanY; boxes[base + 17] = centerZ - spanZ;
        boxes[base + 18] = centerX + spanX; boxes[base + 19] = centerY + spanY; boxes[base + 20] = centerZ + spanZ;
    }

    /**
     * Pushes every unpinned vertex out of nearby boxes. position minus previous is taken as each
     * vertex's velocity (previous may be null); renderBase, if not null, holds each vertex's
     * starting point and makes contact test the whole movement.
     */
    public void resolve(float[] position, float[] previous, float[] renderBase) {
        if (count == 0) return;
        select(position, renderBase);
        if (activeCount == 0) return;
        // Two passes, since pushing out of one box can move a vertex into a box already checked.
        for (int pass = 0; pass < 2; pass++) for (int vertex = 0; vertex < 117; vertex++) {
            if (CapeCloth.pinned(vertex)) continue;
            int base = vertex * 3;
            for (int active = 0; active < activeCount; active++) contact(
                    position, previous, renderBase, base, this.active[active]);
        }
        // With one box the fallback is skipped; it targets points left inside where several boxes
        // meet.
        if (count <= 1) return;
        for (int vertex = 0; vertex < 117; vertex++) {
            if (CapeCloth.pinned(vertex)) continue;
            int base = vertex * 3;
            // Anything still deeper than 0.0002 takes the shortest escape that clears all boxes,
            // not only the active ones.
            if (penetration(position[base], position[base + 1], position[base + 2])
                    > 0.0002f) resolveJoint(position, previous, base);
        }
    }

    /**
     * Keeps only boxes whose world bounds meet the bounding box of the whole cloth, renderBase
     * start points included, so each vertex test loops over a short list. Bounds that merely touch
     * still count here.
     */
    private void select(float[] position, float[] renderBase) {
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int vertex = 0; vertex < position.length; vertex += 3) {
            minX = Math.min(minX, position[vertex]); minY = Math.min(minY, position[vertex + 1]);
            minZ = Math.min(minZ, position[vertex + 2]); maxX = Math.max(maxX, position[vertex]);
            maxY = Math.max(maxY, position[vertex + 1]); maxZ = Math.max(maxZ, position[vertex + 2]);
            if (renderBase == null) continue;
            minX = Math.min(minX, renderBase[vertex]); minY = Math.min(minY, renderBase[vertex + 1]);
            minZ = Math.min(minZ, renderBase[vertex + 2]); maxX = Math.max(maxX, renderBase[vertex]);
            maxY = Math.max(maxY, renderBase[vertex + 1]); maxZ = Math.max(maxZ, renderBase[vertex + 2]);
        }
        // Grows to the boxes array's capacity, so it is not reallocated again until boxes itself
        // grows.
        if (active.length < count) active = new int[boxes.length / STRIDE];
        activeCount = 0;
        for (int index = 0; index < count; index++) {
            int base = index * STRIDE;
            if (maxX >= boxes[base + 15] && maxY >= boxes[base + 16] && maxZ >= boxes[base + 17]
                    && minX <= boxes[base + 18] && minY <= boxes[base + 19]
                    && minZ <= boxes[base + 20]) active[activeCount++] = base;
        }
    }

    /**
     * Moves the point at base to the nearest spot, reached by sliding along one axis of one box,
     * whose penetration is at most 0.0001. Each box offers six candidates: the point slid along
     * one of its axes to 0.0003 past either face. Squared slide length ranks them; if none escapes
     * every box the point stays where it is.
     */
    private void resolveJoint(float[] position, float[] previous, int base) {
        float x = position[base], y = position[base + 1], z = position[base + 2];
        float best = Float.POSITIVE_INFINITY;
        float bestX = x, bestY = y, bestZ = z;
        for (int found = 0; found < count; found++) {
            int box = found * STRIDE;
            float dx = x - boxes[box], dy = y - boxes[box + 1], dz = z - boxes[box + 2];
            for (int axis = 0; axis < 3; axis++) {
                int basis = box + 6 + axis * 3;
                float coordinate = dx * boxes[basis] + dy * boxes[basis + 1] + dz * boxes[basis + 2];
                for (int side = -1; side <= 1; side += 2) {
                    // Signed slide to the face on this side. E.g. half-extent 0.5 and coordinate
                    // 0.2: the + face needs 0.3003, the - face -0.7003, so + wins on distance.
                    float delta = side * (boxes[box + 3 + axis] + 0.0003f) - coordinate;
                    float distance = delta * delta;
                    if (distance >= best) continue;
                    float candidateX = x + boxes[basis] * delta;
                    float candidateY = y + boxes[basis + 1] * delta;
                    float candidateZ = z + boxes[basis + 2] * delta;
                    // A slide out of one box may land in another; such candidates are rejected.
                    if (penetration(candidateX, candidateY, candidateZ) > 0.0001f) continue;
                    best = distance; bestX = candidateX; bestY = candidateY; bestZ = candidateZ;
                }
            }
        }
        if (!Float.isFinite(best)) return;
        // previous moves with the point, so the correction adds no velocity.
        if (previous != null) {
            previous[base] += bestX - x; previous[base + 1] += bestY - y; previous[base + 2] += bestZ - z;
        }
        position[base] = bestX; position[base + 1] = bestY; position[base + 2] = bestZ;
    }

    /**
     * Pushes one point out of the box at offset box. With renderBase it treats the move from start
     * to current point as a segment and pushes back through the face the segment crossed, so a
     * point that went deep or right through exits where it came in; otherwise, or if the sweep
     * finds no crossing, it exits through the face nearest the point.
     */
    private void contact(float[] position, float[] previous, float[] renderBase,
                         int base, int box) {
        float currentX = position[base], currentY = position[base + 1], currentZ = position[base + 2];
        float originX = renderBase == null ? currentX : renderBase[base];
        float originY = renderBase == null ? currentY : renderBase[base + 1];
        float originZ = renderBase == null ? currentZ : renderBase[base + 2];
        // Quick reject: the segment's bounding box misses the box's world bounds.
        if (Math.max(currentX, originX) < boxes[box + 15] || Math.max(currentY, originY) < boxes[box + 16]
                || Math.max(currentZ, originZ) < boxes[box + 17] || Math.min(currentX, originX) > boxes[box + 18]
                || Math.min(currentY, originY) > boxes[box + 19]
                || Math.min(currentZ, originZ) > boxes[box + 20]) return;

        // Current point in box-local coordinates, by dotting its offset from the center with each
        // axis.
        float dx = currentX - boxes[box], dy = currentY - boxes[box + 1], dz = currentZ - boxes[box + 2];
        float coordinateX = dx * boxes[box + 6] + dy * boxes[box + 7] + dz * boxes[box + 8];
        float coordinateY = dx * boxes[box + 9] + dy * boxes[box + 10] + dz * boxes[box + 11];
        float coordinateZ = dx * boxes[box + 12] + dy * boxes[box + 13] + dz * boxes[box + 14];
        float radiusX = boxes[box + 3], radiusY = boxes[box + 4], radiusZ = boxes[box + 5];

        int axis = -1; float normalSign = 0f;
        if (renderBase != null) {
            dx = originX - boxes[box]; dy = originY - boxes[box + 1]; dz = originZ - boxes[box + 2];
            float startX = dx * boxes[box + 6] + dy * boxes[box + 7] + dz * boxes[box + 8];
            float startY = dx * boxes[box + 9] + dy * boxes[box + 10] + dz * boxes[box + 11];
            float startZ = dx * boxes[box + 12] + dy * boxes[box + 13] + dz * boxes[box + 14];
            // Started inside, so there is no entry face to find.
            if (Math.abs(startX) < radiusX && Math.abs(startY) < radiusY && Math.abs(startZ) < radiusZ) {
                // The start point is already inside; fall back to the least-travel exit below.
            } else {
                // Slab test over t from 0 (start) to 1 (current): entry is the latest time the
                // segment enters a slab, exit the earliest it leaves one, and axis records the
                // slab entered last, whose face was crossed.
                float entry = 0f, exit = 1f; boolean hit = true;
                for (int bound = 0; bound < 3; bound++) {
                    float start = bound == 0 ? startX : bound == 1 ? startY : startZ;
                    float end = bound == 0 ? coordinateX : bound == 1 ? coordinateY : coordinateZ;
                    float radius = bound == 0 ? radiusX : bound == 1 ? radiusY : radiusZ;
                    float direction = end - start;
                    // Parallel to this slab: either always outside it, which is a miss, or it
                    // never limits the range.
                    if (Math.abs(direction) < 1.0e-7f) {
                        if (Math.abs(start) > radius) { hit = false; break; }
                        continue;
                    }
                    // Times the line reaches the - and + faces. E.g. start 1.0, end -0.2,
                    // half-extent 0.5: direction -1.2, first 1.25, second 0.4167, so entry 0.4167
                    // on the + face with normalSign +1.
                    float first = (-radius - start) / direction, second = (radius - start) / direction;
                    float candidate = Math.min(first, second);
                    if (candidate >= entry) {
                        entry = candidate; axis = bound; normalSign = direction > 0f ? -1f : 1f;
                    }
                    exit = Math.min(exit, Math.max(first, second));
                    if (entry > exit) { hit = false; break; }
                }
                // No crossing within [0, 1]: fall back to the nearest face.
                if (!hit || entry > 1f || exit < 0f) axis = -1;
            }
        }
        if (axis < 0) {
            // Depth inside along each axis; any depth of zero or less means the point is outside.
            float distanceX = radiusX - Math.abs(coordinateX);
            float distanceY = radiusY - Math.abs(coordinateY);
            float distanceZ = radiusZ - Math.abs(coordinateZ);
            if (distanceX <= 0f || distanceY <= 0f || distanceZ <= 0f) return;
            // Smallest depth wins; ties go to the later axis.
            axis = distanceX < distanceY
                    ? (distanceX < distanceZ ? 0 : 2)
                    : (distanceY < distanceZ ? 1 : 2);
            float coordinate = axis == 0 ? coordinateX : axis == 1 ? coordinateY : coordinateZ;
            normalSign = coordinate < 0f ? -1f : 1f;
        }

        float coordinate = axis == 0 ? coordinateX : axis == 1 ? coordinateY : coordinateZ;
        float radius = axis == 0 ? radiusX : axis == 1 ? radiusY : radiusZ;
        // Slide along the axis to 0.0001 past the chosen face. E.g. half-extent 0.5, coordinate
        // 0.3, sign +1 gives 0.2001; a point that passed through to -0.7 gets 1.2001 and returns
        // to its entry face.
        float correction = normalSign * (radius + 0.0001f) - coordinate;
        // Already outside on the chosen side: no push.
        if (correction * normalSign <= 0f) return;
        int basis = box + 6 + axis * 3;
        float normalX = boxes[basis] * normalSign, normalY = boxes[basis + 1] * normalSign;
        float normalZ = boxes[basis + 2] * normalSign;
        // Velocity is taken before the push moves position.
        float velocityX = previous == null ? 0f : currentX - previous[base];
        float velocityY = previous == null ? 0f : currentY - previous[base + 1];
        float velocityZ = previous == null ? 0f : currentZ - previous[base + 2];
        position[base] += boxes[basis] * correction;
        position[base + 1] += boxes[basis + 1] * correction;
        position[base + 2] += boxes[basis + 2] * correction;
        if (previous != null) {
            // Only the velocity heading into the box, against the outward normal, is removed;
            // tangential and outward motion keep 98%. E.g. velocity (0, -0.1, 0) against normal
            // (0, 1, 0) leaves zero velocity.
            float inward = Math.min(0f, velocityX * normalX + velocityY * normalY + velocityZ * normalZ);
            previous[base] = position[base] - (velocityX - inward * normalX) * 0.98f;
            previous[base + 1] = position[base + 1] - (velocityY - inward * normalY) * 0.98f;
            previous[base + 2] = position[base + 2] - (velocityZ - inward * normalZ) * 0.98f;
        }
        contacts++;
    }

    /**
     * Depth of the point inside the deepest box holding it, measured to that box's nearest face; 0
     * if inside none. Points on a box's world bounds count as outside.
     */
    public float penetration(float x, float y, float z) {
        float largest = 0f;
        for (int index = 0; index < count; index++) {
            int base = index * STRIDE;
            if (x <= boxes[base + 15] || y <= boxes[base + 16] || z <= boxes[base + 17]
                    || x >= boxes[base + 18] || y >= boxes[base + 19]
                    || z >= boxes[base + 20]) continue;
            float dx = x - boxes[base], dy = y - boxes[base + 1], dz = z - boxes[base + 2];
            float coordinateX = dx * boxes[base + 6] + dy * boxes[base + 7] + dz * boxes[base + 8];
            float coordinateY = dx * boxes[base + 9] + dy * boxes[base + 10] + dz * boxes[base + 11];
            float coordinateZ = dx * boxes[base + 12] + dy * boxes[base + 13] + dz * boxes[base + 14];
            largest = Math.max(largest, Math.min(boxes[base + 3] - Math.abs(coordinateX),
                    Math.min(boxes[base + 4] - Math.abs(coordinateY), boxes[base + 5]
                            - Math.abs(coordinateZ))));
        }
        return largest;
    }
}
