/*
 * Simulates a cape as a 9 × 13 grid of points in a cape-local frame, where the two top corners
 * stay fixed and the other points move by damped Verlet integration. The forces on them are
 * gravity, gusting wind with swirling eddies, pressure on the surface and optional fluid currents.
 * advance turns each pose of the wearer into fixed 1/60 steps: it re-expresses the cloth in the
 * new pose, then step applies forces, integrates and runs repeated link, tether and collision
 * passes. The link table and tether lengths are built once in the static block and shared by every
 * instance, while point buffers are per instance. sample blends the last two stepped shapes by the
 * leftover time advance recorded.
 */
package eu.velredex.client.cosmetics;

public final class CapeCloth {
    /**
     * Point index p = row * COLS + column; coordinate arrays hold three floats per point starting
     * at p * 3, with y growing down the cape from the pinned top edge.
     */
    public static final int COLS = 9;
    public static final int ROWS = 13;
    public static final int COUNT = COLS * ROWS;
    public static final float WIDTH = 0.625f;
    public static final float LENGTH = 1f;
    /**
     * Fixed step length; velocities, damping and force scaling in step and integrate all assume
     * it.
     */
    public static final double STEP = 1.0 / 60;

    /**
     * Constraint passes per step; each pass also applies tethers, collision and pinning.
     */
    private static final int ITERATIONS = 12;
    /**
     * Six slots per point is an upper bound; the static block fills 594 of them.
     */
    private static final int LINK_COUNT = COUNT * 6;

    /**
     * Tether slack factor; 1.0225 equals what configure produces for the fallback elasticity 0.15
     * (1 + 0.15 × 0.15).
     */
    private float extension = 1.0225f;
    private float damping = 0.30f;
    /**
     * Share of the wearer's motion the points resist: 0 carries the cloth rigidly with the pose, 1
     * leaves points where they were in the world (see transform).
     */
    private float movement = 0.90f;
    private float bending = 0.35f;
    private float weight = 1.40f;

    /**
     * Verlet pair: per-step velocity is position minus previous, so both must be moved together
     * whenever the frame changes.
     */
    private final float[] position = new float[COUNT * 3];
    private final float[] previous = new float[COUNT * 3];
    private final float[] forces = new float[COUNT * 3];
    /**
     * Rest distance of each point to the left top corner (even slot) and right top corner (odd
     * slot), read by limitExtension.
     */
    private static final float[] TETHER = new float[COUNT * 2];
    private static final int[] A = new int[LINK_COUNT];
    private static final int[] B = new int[LINK_COUNT];
    /**
     * Stiffness 1 marks straight neighbours, 0.85 diagonals and 0.30 links two apart; step uses
     * the 0.30 value as the tag that swaps in the configured bending.
     */
    private static final float[] LENGTH_ = new float[LINK_COUNT];
    private static final float[] STIFFNESS = new float[LINK_COUNT];
    private static int links;
    /**
     * NaN makes the first advance take the reset branch.
     */
    private double time = Double.NaN;
    /**
     * Time since the last step boundary, kept in [0, STEP]; sample divides it by STEP to
     * interpolate.
     */
    private double accumulator;
    /**
     * Pose of the last step (origin, cos/sin of yaw and pitch, scale) that defines the current
     * local frame transform maps from.
     */
    private double ox;
    private double oy;
    private double oz;
    private double cy = 1;
    private double sy;
    private double cp = 1;
    private double sp;
    private double scale = 1;
    /**
     * Pose passed to the last advance, the start point for interpolating the next call.
     */
    private double inputX;
    private double inputY;
    private double inputZ;
    private double inputYaw;
    private double inputPitch;
    /**
     * Shapes after the previous and the latest step, blended by sample.
     */
    private final float[] renderPrevious = new float[COUNT * 3];
    private final float[] renderCurrent = new float[COUNT * 3];
    private int random;
    /**
     * Steps left until new wind and eddy targets are drawn.
     */
    private int untilGust;
    private float windX;
    private float windZ;
    private float targetX;
    private float targetZ;
    /**
     * Three eddy cells of six floats: centre x, y, z, then a swirl vector crossed with the offset
     * from the centre; eddyTargets holds what they ease toward.
     */
    private final float[] eddies = new float[18];
    private final float[] eddyTargets = new float[18];
    private CapeBody collisionBody;
    private CapeWorld world;
    /**
     * Scratch filled by world.fluid: slot 0 is the blend factor, slots 1 to 3 the current.
     */
    private final float[] fluid = new float[4];
    /**
     * Per-point velocity multiplier written in step and consumed by integrate.
     */
    private final float[] drag = new float[COUNT];
    private float movingPressure;
    /**
     * Shapes before the step, passed to the resolvers; allocated only once a body or world is set.
     */
    private float[] contactOrigin;
    private float[] bodyOrigin;
    private long steps;
    private long resets;

    public CapeCloth(int seed) {
        // Xorshift never leaves a zero state, so a zero seed becomes 1.
        random = seed == 0 ? 1 : seed;
        rest();
    }

    public void configure(float elasticity, float damping, float movement, float bending, float weight) {
        // Elasticity 0..1 maps to tether slack 1..1.15; non-finite inputs take the defaults and
        // the rest are clamped.
        extension = 1f + finite(elasticity, 0f, 1f, 0.15f) * 0.15f;
        this.damping = finite(damping, 0f, 1f, 0.30f);
        this.movement = finite(movement, 0f, 2f, 0.90f);
        this.bending = finite(bending, 0f, 1f, 0.35f);
        this.weight = finite(weight, 0.25f, 2f, 1.40f);
    }

    public void collisions(CapeBody body) {
        collisionBody = body;
        // Allocated on the first non-null body and kept when cleared, so a later body reuses it.
        if (body != null && bodyOrigin == null) bodyOrigin = new float[COUNT * 3];
    }

    public void environment(CapeWorld sampler) {
        world = sampler;
        if (sampler != null && contactOrigin == null) contactOrigin = new float[COUNT * 3];
    }

    private static float finite(float value, float min, float max, float fallback) {
        return Float.isFinite(value) ? clamp(value, min, max) : fallback;
    }

    private void rest() {
        // Flat rest shape: columns 0..8 spread across WIDTH, rows 0..12 down LENGTH, with z
        // leaning out to 0.08 at the bottom row.
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) {
            int i = (y * COLS + x) * 3;
            position[i] = x / 8f * WIDTH - WIDTH / 2f;
            position[i + 1] = y / 12f * LENGTH;
            position[i + 2] = y / 12f * 0.08f;
        }
        // Equal previous means zero velocity, and equal render buffers make sample return the rest
        // shape.
        System.arraycopy(position, 0, previous, 0, position.length);
        System.arraycopy(position, 0, renderPrevious, 0, position.length);
        System.arraycopy(position, 0, renderCurrent, 0, position.length);
        accumulator = 0;
        resets++;
    }

    public void advance(double now, double x, double y, double z, double yaw, double pitch,
                        double raw, float power, float submersion) {
        // The sum is non-finite if any input is NaN or infinite.
        if (!Double.isFinite(now + x + y + z + yaw + pitch + raw) || raw <= 0) return;
        double elapsed = now - time;
        double moveX = x - inputX;
        double moveY = y - inputY;
        double moveZ = z - inputZ;
        // Snaps to rest in the new pose on the first call, when time runs backwards, when the gap
        // is too long, when the wearer jumps more than 4 units (squared 16) or when the scale
        // changes by more than 0.01.
        if (!Double.isFinite(time) || elapsed < 0 || elapsed > 0.10000010000000001
                || moveX * moveX + moveY * moveY + moveZ * moveZ > 16
                || Math.abs(raw - scale) > 0.01) {
            rest();
            time = now;
            ox = x;
            oy = y;
            oz = z;
            cy = Math.cos(yaw);
            sy = Math.sin(yaw);
            cp = Math.cos(pitch);
            sp = Math.sin(pitch);
            scale = raw;
            inputX = x;
            inputY = y;
            inputZ = z;
            inputYaw = yaw;
            inputPitch = pitch;
            return;
        }
        // Too small a gap to divide by in the interpolation below.
        if (elapsed < 1e-7) return;
        // Shortest signed yaw change, so going from 3.1 to −3.1 interpolates about +0.083 rad
        // instead of spinning by −6.2.
        double yawStep = Math.atan2(Math.sin(yaw - inputYaw), Math.cos(yaw - inputYaw));
        // Offset into this call of the next step boundary; with STEP ≈ 0.0167, accumulator 0.01
        // and elapsed 0.03, steps run at 0.0067 and 0.0233, 0.04 is past the end, and accumulator
        // becomes ≈ 0.0067.
        double at = STEP - accumulator;
        int count = 0;
        // At most six steps per call; any time beyond that is dropped by the clamp on accumulator.
        while (at <= elapsed + 1e-9 && count++ < 6) {
            double f = Math.min(1, at / elapsed);
            double px = inputX + moveX * f;
            double py = inputY + moveY * f;
            double pz = inputZ + moveZ * f;
            double pyaw = inputYaw + yawStep * f;
            double ppitch = inputPitch + (pitch - inputPitch) * f;
            double c = Math.cos(pyaw);
            double s = Math.sin(pyaw);
            double d = Math.cos(ppitch);
            double q = Math.sin(ppitch);
            // Keeps the shape from before this step's frame change.
            if (collisionBody != null) System.arraycopy(position, 0, bodyOrigin, 0, position.length);
            // Transforming both Verlet buffers keeps each point's velocity consistent in the new
            // frame.
            transform(position, px - ox, py - oy, pz - oz, c, s, d, q, raw);
            transform(previous, px - ox, py - oy, pz - oz, c, s, d, q, raw);
            // Horizontal speed over 4, capped at 1, times movement; a 0.05 move in one step is 3
            // units per second, giving 0.75 × movement.
            movingPressure = (float) Math.min(1, Math.hypot(px - ox, pz - oz) / STEP / 4) * movement;
            ox = px;
            oy = py;
            oz = pz;
            cy = c;
            sy = s;
            cp = d;
            sp = q;
            scale = raw;
            if (world != null) world.frame(ox, oy, oz, pyaw, ppitch, raw);
            // Corners are re-pinned because transform moved them.
            pin(position);
            pin(previous);
            // Shifts render history before stepping so sample blends the last two results.
            System.arraycopy(renderCurrent, 0, renderPrevious, 0, position.length);
            // Wind power is clamped to 0..2 and NaN disables it.
            step(Float.isFinite(power) ? Math.max(0, Math.min(2, power)) : 0, submersion);
            System.arraycopy(position, 0, renderCurrent, 0, position.length);
            at += STEP;
        }
        // Leftover time since the last boundary carried into the next call.
        accumulator = Math.max(0, Math.min(STEP, elapsed - (at - STEP)));
        time = now;
        inputX = x;
        inputY = y;
        inputZ = z;
        inputYaw = yaw;
        inputPitch = pitch;
        if (world != null) world.frame(x, y, z, yaw, pitch, raw);
    }

    /**
     * Maps each point from the old frame (fields cp, sp, cy, sy, scale) to a world offset from the
     * new origin, then back through the new yaw c, s, pitch d, q and scale raw; local y is negated
     * because it runs down. The result is blended by movement, so it must run before the pose
     * fields are overwritten.
     */
    private void transform(float[] data, double moveX, double moveY, double moveZ,
                           double c, double s, double d, double q, double raw) {
        for (int i = 0; i < data.length; i += 3) {
            double y1 = cp * data[i + 1] - sp * data[i + 2];
            double z1 = sp * data[i + 1] + cp * data[i + 2];
            double wx = (cy * data[i] + sy * z1) * scale - moveX;
            double wy = -y1 * scale - moveY;
            double wz = (sy * data[i] - cy * z1) * scale - moveZ;
            double lx = (c * wx + s * wz) / raw;
            double ly = -wy / raw;
            double lz = (s * wx - c * wz) / raw;
            data[i] += (float) (lx - data[i]) * movement;
            data[i + 1] += (float) (d * ly + q * lz - data[i + 1]) * movement;
            data[i + 2] += (float) (-q * ly + d * lz - data[i + 2]) * movement;
        }
    }

    /**
     * Xorshift32; the top 24 bits are scaled so 0 gives −1 and 2^24 − 1 gives exactly 1.
     */
    private float noise() {
        random ^= random << 13;
        random ^= random >>> 17;
        random ^= random << 5;
        return (random >>> 8) / 8388607.5f - 1f;
    }

    private void step(float power, float wet) {
        steps++;
        // untilGust starts at 0, so the first step draws targets; later draws come 36 to 96 steps
        // apart.
        if (untilGust-- <= 0) {
            targetX = noise() * 2.4f;
            targetZ = noise() * 2.4f;
            untilGust = 36 + (int) ((noise() + 1f) * 30f);
            for (int cell = 0; cell < 3; cell++) {
                int base = cell * 6;
                // Eddy centres sit at x ≈ −0.22, 0, 0.22 and y ≈ 0.55, 0.74, 0.93, plus jitter.
                eddyTargets[base] = (cell - 1) * 0.22f + noise() * 0.13f;
                eddyTargets[base + 1] = 0.55f + cell * 0.19f + noise() * 0.12f;
                eddyTargets[base + 2] = 0.10f + noise() * 0.22f;
                eddyTargets[base + 3] = noise() * 18f;
                eddyTargets[base + 4] = noise() * 14f;
                eddyTargets[base + 5] = noise() * 9f;
            }
            // On the very first step eddies start at their targets instead of easing up from zero.
            if (steps == 1) System.arraycopy(eddyTargets, 0, eddies, 0, eddies.length);
        }
        // Eases 2.5% per step, closing half the gap in about 27 steps.
        windX += (targetX - windX) * 0.025f;
        windZ += (targetZ - windZ) * 0.025f;
        for (int i = 0; i < eddies.length; i++) eddies[i] += (eddyTargets[i] - eddies[i]) * 0.025f;

        double worldX = (1.4 + windX) * power * 0.4;
        double worldY = 0;
        double worldZ = (1.1 + windZ) * power * 0.4;
        // Same world-to-local yaw mapping as transform, then the pitch rotation.
        float localWindX = (float) ((cy * worldX + sy * worldZ) / scale);
        float localUp = (float) (-worldY / scale);
        float localWindZ = (float) ((sy * worldX - cy * worldZ) / scale);
        float localWindY = (float) (cp * localUp + sp * localWindZ);
        localWindZ = (float) (-sp * localUp + cp * localWindZ);
        // Gravity runs along local +y at zero pitch and tilts into z with pitch; dividing by scale
        // keeps it in local units.
        float gravityY = (float) (9.81 * weight * cp / scale);
        float gravityZ = (float) (-9.81 * weight * sp / scale);
        // Per-step velocity multipliers: damping 0.3 gives exp(−0.03) ≈ 0.970 dry and exp(−0.05) ≈
        // 0.951 wet.
        float dryDamping = (float) Math.exp(-damping * 6 * STEP);
        float wetDamping = (float) Math.exp(-(damping * 6 + 1.2) * STEP);

        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) {
            int i = (y * COLS + x) * 3;
            if (pinned(y * COLS + x)) continue;
            // Neighbours clamp at the border, making one-sided differences for the normal.
            int left = (y * COLS + Math.max(0, x - 1)) * 3;
            int right = (y * COLS + Math.min(COLS - 1, x + 1)) * 3;
            int up = (Math.max(0, y - 1) * COLS + x) * 3;
            int down = (Math.min(ROWS - 1, y + 1) * COLS + x) * 3;
            float ax = position[right] - position[left];
            float ay = position[right + 1] - position[left + 1];
            float az = position[right + 2] - position[left + 2];
            float bx = position[down] - position[up];
            float by = position[down + 1] - position[up + 1];
            float bz = position[down + 2] - position[up + 2];
            // Normal is the cross product of the across and down tangents; the 1e-12 avoids
            // dividing by zero when they collapse.
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            float surfaceLength = (float) (1 / Math.sqrt(nx * nx + ny * ny + nz * nz + 1e-12));
            nx *= surfaceLength;
            ny *= surfaceLength;
            nz *= surfaceLength;
            float originVelocityX = (float) ((position[i] - previous[i]) / STEP);
            float originVelocityY = (float) ((position[i + 1] - previous[i + 1]) / STEP);
            float originVelocityZ = (float) ((position[i + 2] - previous[i + 2]) / STEP);
            float fieldX = localWindX;
            float fieldY = localWindY;
            float fieldZ = localWindZ;
            if (power > 0) {
                // Each eddy's weight is (1 − r²/0.3)², zero beyond r ≈ 0.55, times power.
                for (int cell = 0; cell < eddies.length; cell += 6) {
                    float dx = position[i] - eddies[cell];
                    float dy = position[i + 1] - eddies[cell + 1];
                    float dz = position[i + 2] - eddies[cell + 2];
                    float influence = Math.max(0, 1 - (dx * dx + dy * dy + dz * dz) / 0.3f);
                    influence *= influence * power;
                    fieldX += (eddies[cell + 4] * dz - eddies[cell + 5] * dy) * influence;
                    fieldY += (eddies[cell + 5] * dx - eddies[cell + 3] * dz) * influence;
                    fieldZ += (eddies[cell + 3] * dy - eddies[cell + 4] * dx) * influence;
                }
            }
            float relativeX = fieldX - originVelocityX;
            float relativeY = fieldY - originVelocityY;
            float relativeZ = fieldZ - originVelocityZ;
            // The flow component along the normal is clamped to ±12 and squared with its sign
            // kept; 4 at rest gives 4 × 4 × 0.28 = 4.48.
            float signedPressure = clamp(relativeX * nx + relativeY * ny + relativeZ * nz, -12, 12);
            float pressure = signedPressure * (Math.abs(signedPressure) * (0.28f + 0.50f * movingPressure));
            forces[i] = relativeX * 0.35f + nx * pressure;
            forces[i + 1] = gravityY + relativeY * 0.35f + ny * pressure;
            forces[i + 2] = gravityZ + relativeZ * 0.35f + nz * pressure;
            // Without a world, factor stays 0 and the fluid block is skipped.
            float factor = 0;
            if (world != null) {
                world.fluid(position[i], position[i + 1], position[i + 2], fluid);
                factor = fluid[0];
            } else {
                fluid[3] = fluid[2] = fluid[1] = 0;
            }
            if (factor > 0) {
                float cellFluidX = fluid[1];
                float cellFluidY = fluid[2];
                float cellFluidZ = fluid[3];
                float currentX = cellFluidX + (fieldX - localWindX) * 0.04f;
                float currentY = cellFluidY + (fieldY - localWindY) * 0.04f;
                float currentZ = cellFluidZ + (fieldZ - localWindZ) * 0.04f;
                float buoyancyX = (currentX - originVelocityX) * 5f;
                float buoyancyY = gravityY * -0.12f + (currentY - originVelocityY) * 5f;
                float buoyancyZ = gravityZ * -0.12f + (currentZ - originVelocityZ) * 5f;
                // Blends toward the fluid force by factor, so 1 replaces the air forces entirely;
                // only 4% of the eddy part of the field leaks into the current.
                forces[i] += (buoyancyX - forces[i]) * factor;
                forces[i + 1] += (buoyancyY - forces[i + 1]) * factor;
                forces[i + 2] += (buoyancyZ - forces[i + 2]) * factor;
            }
            // Without a world, any wetness uses the fixed drag exp(−0.15) ≈ 0.861.
            drag[y * COLS + x] = world == null && wet > 0 ? (float) Math.exp(-0.15)
                    : dryDamping + (wetDamping - dryDamping) * factor;
        }

        if (world != null) System.arraycopy(position, 0, contactOrigin, 0, position.length);
        for (int p = 0; p < COUNT; p++) if (!pinned(p)) integrate(p * 3, drag[p]);
        // Alternating forward and backward link order each pass.
        for (int iteration = 0; iteration < ITERATIONS; iteration++) {
            for (int index = 0; index < links; index++) {
                int link = (iteration & 1) == 0 ? index : links - 1 - index;
                int a = A[link];
                int b = B[link];
                int ai = a * 3;
                int bi = b * 3;
                float dx = position[bi] - position[ai];
                float dy = position[bi + 1] - position[ai + 1];
                float dz = position[bi + 2] - position[ai + 2];
                float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Coincident points give no direction to correct along.
                if (distance < 1e-7) continue;
                float wa = pinned(a) ? 0 : 1;
                float wb = pinned(b) ? 0 : 1;
                float weightSum = wa + wb;
                if (weightSum == 0) continue;
                float blend = STIFFNESS[link] == 0.30f ? bending : STIFFNESS[link];
                // Rest 0.0833, distance 0.1, both ends free, blend 1: correction ≈ 0.083, so each
                // end moves 8.3% of the offset and the gap closes to rest.
                float correction = (distance - LENGTH_[link]) / distance * blend / weightSum;
                position[ai] += dx * correction * wa;
                position[ai + 1] += dy * correction * wa;
                position[ai + 2] += dz * correction * wa;
                position[bi] -= dx * correction * wb;
                position[bi + 1] -= dy * correction * wb;
                position[bi + 2] -= dz * correction * wb;
            }
            limitExtension();
            collide();
            // Pinned last so the corners end each pass exact.
            pin(position);
        }
    }

    /**
     * Keeps each free point within extension × its rest distance of both top corners, projecting
     * it back onto that sphere when farther.
     */
    private void limitExtension() {
        for (int p = 0; p < COUNT; p++) {
            if (pinned(p)) continue;
            int i = p * 3;
            for (int side = 0; side < 2; side++) {
                float anchorX = (side == 0 ? -0.5f : 0.5f) * WIDTH;
                float dx = position[i] - anchorX;
                float dy = position[i + 1];
                float dz = position[i + 2];
                float maximum = TETHER[p * 2 + side] * extension;
                float current = dx * dx + dy * dy + dz * dz;
                if (current > maximum * maximum) {
                    // Local ratio; scaling the offset by ratio − 1 gives the move onto the sphere.
                    float scale = maximum / (float) Math.sqrt(current);
                    dx *= scale - 1;
                    dy *= scale - 1;
                    dz *= scale - 1;
                    position[i] += dx;
                    position[i + 1] += dy;
                    position[i + 2] += dz;
                }
            }
        }
    }

    /**
     * Velocity is clamped to ±0.3 per step and damped, and force to ±100 times STEP² (100 adds ≈
     * 0.028 per step).
     */
    private void integrate(int i, float damp) {
        float vx = clamp(position[i] - previous[i], -0.30f, 0.30f);
        float vy = clamp(position[i + 1] - previous[i + 1], -0.30f, 0.30f);
        float vz = clamp(position[i + 2] - previous[i + 2], -0.30f, 0.30f);
        float nx = position[i] + vx * damp + (float) (clamp(forces[i], -100, 100) * STEP * STEP);
        float ny = position[i + 1] + vy * damp + (float) (clamp(forces[i + 1], -100, 100) * STEP * STEP);
        float nz = position[i + 2] + vz * damp + (float) (clamp(forces[i + 2], -100, 100) * STEP * STEP);
        previous[i] = position[i];
        previous[i + 1] = position[i + 1];
        previous[i + 2] = position[i + 2];
        position[i] = nx;
        position[i + 1] = ny;
        position[i + 2] = nz;
    }

    private void collide() {
        if (collisionBody != null) {
            collisionBody.resolve(position, previous, bodyOrigin);
            collisionBody.resolveSurface(position, previous, bodyOrigin);
            collisionBody.resolve(position, previous, bodyOrigin);
        }
        else for (int p = 0; p < COUNT; p++) {
            if (pinned(p)) continue;
            int i = p * 3;
            if (Math.abs(position[i]) < 0.35f && position[i + 1] > -0.10f && position[i + 1] < 1.15f
                    && position[i + 2] < 0.018f) {
                position[i + 2] = 0.018f;
                previous[i + 2] = Math.max(previous[i + 2], 0.018f);
            }
        }
        // World contacts resolve after the body, from the pre-integration snapshot.
        if (world != null) world.resolve(position, previous, contactOrigin);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Only the two top corners, points 0 and 8.
     */
    public static boolean pinned(int point) {
        return point == 0 || point == COLS - 1;
    }

    private static void pin(float[] data) {
        data[0] = -WIDTH / 2f;
        data[1] = data[2] = 0;
        int last = (COLS - 1) * 3;
        data[last] = WIDTH / 2f;
        data[last + 1] = data[last + 2] = 0;
    }

    /**
     * output.length must not exceed COUNT * 3; shorter arrays get only the leading points blended.
     */
    public void sample(float[] output) {
        // Within 0..1 because accumulator never exceeds STEP.
        float alpha = (float) (accumulator / STEP);
        for (int i = 0; i < output.length; i++) {
            output[i] = renderPrevious[i] + (renderCurrent[i] - renderPrevious[i]) * alpha;
        }
        if (collisionBody != null) {
            collisionBody.resolve(output, null, null);
            collisionBody.resolveSurface(output, null, bodyOrigin);
            collisionBody.resolve(output, null, null);
        }
        if (world != null) world.resolve(output, null, null);
        pin(output);
    }

    public long steps() {
        return steps;
    }

    public long resets() {
        return resets;
    }

    /**
     * Largest length-to-rest ratio among stiffness-1 links, never below 1.
     */
    public float maxStretch() {
        float maximum = 1f;
        for (int link = 0; link < links; link++) {
            if (STIFFNESS[link] <= 0.90f) continue;
            int a = A[link] * 3;
            int b = B[link] * 3;
            float dx = position[a] - position[b];
            float dy = position[a + 1] - position[b + 1];
            float dz = position[a + 2] - position[b + 2];
            maximum = Math.max(maximum, (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / LENGTH_[link]);
        }
        return maximum;
    }

    static {
        // Tether lengths use the flat grid without the z lean; column 8, row 12 is ≈ 1.179 from
        // the left corner.
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) {
            TETHER[(y * COLS + x) * 2] = (float) Math.sqrt(
                    (x * WIDTH / 8) * (x * WIDTH / 8) + (y * LENGTH / 12) * (y * LENGTH / 12));
            TETHER[(y * COLS + x) * 2 + 1] = (float) Math.sqrt(
                    (WIDTH - x * WIDTH / 8) * (WIDTH - x * WIDTH / 8) + (y * LENGTH / 12) * (y * LENGTH / 12));
        }
        // Each point links right, down, both lower diagonals and two across and two down; link
        // drops neighbours outside the grid.
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) {
            link(x, y, x + 1, y, 1f);
            link(x, y, x, y + 1, 1f);
            link(x, y, x + 1, y + 1, 0.85f);
            link(x, y, x - 1, y + 1, 0.85f);
            link(x, y, x + 2, y, 0.30f);
            link(x, y, x, y + 2, 0.30f);
        }
    }

    private static void link(int x, int y, int neighborX, int neighborY, float stiffness) {
        // neighborY is never negative here, so only its upper bound is checked.
        if (neighborX < 0 || neighborX >= COLS || neighborY >= ROWS) return;
        A[links] = y * COLS + x;
        B[links] = neighborY * COLS + neighborX;
        float dx = (neighborX - x) * WIDTH / 8;
        float dy = (neighborY - y) * LENGTH / 12;
        LENGTH_[links] = (float) Math.sqrt(dx * dx + dy * dy);
        STIFFNESS[links++] = stiffness;
    }
}
