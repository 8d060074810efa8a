/*
 * Runs a cloth simulation for each cape wearer and turns it into a frame that can be drawn.
 * prepare finds or creates a Rig. Mannequin previews keep theirs on the preview state, and other
 * wearers are keyed by UUID in one of two maps. It then derives the cape's anchor point and angles
 * from the body part and the state, feeds collision, surroundings, settings and time into the
 * rig's CapeCloth, and samples points and normals into the rig's reusable Frame. tick evicts rigs
 * that prepare has stopped touching, and clear drops them all.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.ui.LockerView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_572;
import net.minecraft.class_630;

public final class CapePhysics {
    /**
     * Portrait renders look up this map instead of players, so a portrait keeps a separate rig
     * from the same wearer's in-world cape.
     */
    private static final Map<UUID, Rig> players = new HashMap<>();
    private static final Map<UUID, Rig> portraits = new HashMap<>();
    /**
     * A nanoTime deadline; tick skips eviction until it passes.
     */
    private static long nextCleanup;

    public static Frame prepare(class_10055 state, class_572<class_10055> model) {
        class_630 body = model.field_3391;
        // A null result means there is no cloth this frame; ClothCapeModel.prepare reports that as
        // false.
        if (!PixoClient.bool("capes", "physics")) return null;

        CapeRenderState capeState = (CapeRenderState) state;
        long now = System.nanoTime();
        boolean preview = false;
        Rig rig;
        if (state instanceof LockerView.PreviewState mannequin) {
            // The preview rig lives on the mannequin state with a fixed seed and is in neither
            // map, so tick never evicts it.
            if (mannequin.cloth == null) mannequin.cloth = new Rig(0x504958);
            rig = mannequin.cloth;
            preview = true;
        } else {
            class_11890 owner = capeState.pixo$capeOwner();
            if (owner == null) {
                return null;
            } else {
                Map<UUID, Rig> map = capeState.pixo$capePortrait() ? portraits : players;
                rig = map.get(owner.method_5667());
                if (rig == null) {
                    // The seed is the UUID's hash, so a wearer whose rig is rebuilt starts from
                    // the same seed.
                    rig = new Rig(owner.method_5667().hashCode());
                    map.put(owner.method_5667(), rig);
                }
                // Weather is resampled at most every 0.5 s (500,000,000 ns). wet is 1 or 0 from
                // method_5799, and exposure is 1 plus half of method_8430(1F) where method_8311
                // holds at the owner's position, else 0.15. Preview rigs keep exposure 1 and wet
                // 0.
                if (now >= rig.nextWeather) {
                    rig.nextWeather = now + 500_000_000L;
                    rig.wet = owner.method_5799() ? 1F : 0F;
                    rig.exposure = owner.method_73183().method_8311(owner.method_24515())
                            ? 1F + owner.method_73183().method_8430(1F) * 0.5F : 0.15F;
                }
            }
        }
        // tick compares this timestamp against its 5 s eviction limit.
        rig.lastUsed = now;

        float size = state.field_53453 * .9375F;
        // The tilt angle in radians comes from method_64259 when field_53411 is set and
        // field_53459 is not, else from field_53403 when it is positive, else it is 0.
        double elytra = state.field_53411 && !state.field_53459
                ? Math.toRadians(state.method_64259() * (-90 - state.field_53448))
                : state.field_53403 > 0 ? Math.toRadians(state.field_53403
                * (-90 - (state.field_53458 ? state.field_53448 : 0))) : 0;
        double yaw = Math.toRadians(state.field_53446) + body.field_3675;
        double pitch = body.field_3654 - elytra;
        // The shoulder and depth offsets are rotated by the tilt angle; with a tilt of 0, ly
        // equals shoulder and lz equals depth.
        double shoulder = (body.field_3656 / 16F - 1.501 - Math.sin(body.field_3654) * 0.125) * size;
        double depth = Math.cos(body.field_3654) * 0.125 * size;
        double ly = Math.cos(elytra) * shoulder + Math.sin(elytra) * depth;
        double lz = -Math.sin(elytra) * shoulder + Math.cos(elytra) * depth;
        // When field_53412 holds, the anchor shifts further by (cos − 0.3·sin, sin + 0.3·cos) of
        // the tilt, scaled by field_53453.
        if (state.field_53412) {
            ly += (Math.cos(elytra) - 0.3 * Math.sin(elytra)) * state.field_53453;
            lz += (Math.sin(elytra) + 0.3 * Math.cos(elytra)) * state.field_53453;
        }
        // Previews anchor at the origin and others at field_53325..field_53327, with lz turned
        // into the horizontal plane by yaw.
        double x = (preview ? 0 : state.field_53325) + Math.sin(yaw) * lz;
        double y = (preview ? 0 : state.field_53326) - ly - (state.field_53410 ? 0.125 * state.field_53453 : 0);
        double z = (preview ? 0 : state.field_53327) - Math.cos(yaw) * lz;
        ClientConfig.State settings = PixoClient.config().state("capes");
        // The collision body and world probe are created lazily and dropped when collision is off,
        // so turning it back on starts them fresh.
        if (settings.bool("collision")) {
            if (rig.collision == null) rig.collision = new PosedCapeBody();
            rig.collision.update(model, state);
            rig.cloth.collisions(rig.collision.volumes);
            // Only in-world capes sample their surroundings; previews and portraits get no
            // environment.
            if (!preview && !capeState.pixo$capePortrait()) {
                if (rig.world == null) rig.world = new NearbyCapeWorld();
                rig.world.update(capeState.pixo$capeOwner(), x, y, z, size);
                rig.world.snapshot.frame(x, y, z, yaw, pitch, size);
                rig.cloth.environment(rig.world.snapshot);
            } else {
                rig.world = null;
                rig.cloth.environment(null);
            }
        } else {
            rig.cloth.collisions(null);
            rig.collision = null;
            rig.world = null;
            rig.cloth.environment(null);
        }
        // Settings are read as percentages, so a value of 50 reaches the cloth as 0.5.
        rig.cloth.configure((float) settings.number("elasticity") / 100F, (float) settings.number("damping") / 100F,
            (float) settings.number("movement") / 100F, (float) settings.number("bending") / 100F,
            (float) settings.number("weight") / 100F);
        // Previews use wall-clock seconds from nanoTime and others use field_53328 divided by 20.
        // Wind is scaled by exposure, but zeroed when there is no world probe and the cape is wet.
        rig.cloth.advance(preview ? now * 1.0e-9 : state.field_53328 / 20.0, x, y, z, yaw, pitch, size,
            (float) settings.number("wind") * (rig.world == null && rig.wet > 0 ? 0 : rig.exposure), rig.wet);

        // Each call for a rig overwrites the same Frame object, so the caller must use it before
        // the next prepare for that wearer.
        Frame frame = rig.frame;
        rig.cloth.sample(frame.points);
        normals(frame);
        // The body part's transform is copied so ClothCapeModel can re-pose its own body part at
        // render time.
        frame.bodyX = body.field_3657; frame.bodyY = body.field_3656; frame.bodyZ = body.field_3655;
        frame.pitch = body.field_3654; frame.yaw = body.field_3675; frame.roll = body.field_3674;
        frame.alternateAtlas = CapeCatalog.alternateAtlas(state.field_53520.comp_1627().comp_3627());
        return frame;
    }

    // Per-point normals of the 9x13 cloth grid from neighbour differences, clamped at the borders.
    private static void normals(Frame frame) {
        float[] p = frame.points, n = frame.normals;
        // Each normal is the cross product of the horizontal tangent (right minus left) and the
        // vertical tangent (bottom minus top). At a border the missing neighbour is the point
        // itself, giving a one-sided difference.
        for (int row = 0; row < 13; row++) for (int col = 0; col < 9; col++) {
            int i = (row * 9 + col) * 3;
            int left = (row * 9 + Math.max(0, col - 1)) * 3;
            int right = (row * 9 + Math.min(8, col + 1)) * 3;
            int top = (Math.max(0, row - 1) * 9 + col) * 3;
            int bottom = (Math.min(12, row + 1) * 9 + col) * 3;
            float ax = p[right] - p[left], ay = p[right + 1] - p[left + 1], az = p[right + 2] - p[left + 2];
            float bx = p[bottom] - p[top], by = p[bottom + 1] - p[top + 1], bz = p[bottom + 2] - p[top + 2];
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            // The 1.0e-12 keeps a collapsed neighbourhood from dividing by zero, so its normal
            // comes out as zero rather than NaN.
            float inv = (float) (1 / Math.sqrt(nx * nx + ny * ny + nz * nz + 1.0e-12));
            n[i] = nx * inv; n[i + 1] = ny * inv; n[i + 2] = nz * inv;
        }
    }

    /**
     * While capes or physics are off, everything is cleared. Otherwise, at most once per second,
     * rigs whose last prepare was more than 5 s ago are dropped.
     */
    public static void tick() {
        if (!PixoClient.on("capes") || !PixoClient.bool("capes", "physics")) {
            clear();
            return;
        }
        long now = System.nanoTime();
        if (now < nextCleanup) return;
        nextCleanup = now + 1_000_000_000L;
        players.values().removeIf(rig -> now - rig.lastUsed > 5_000_000_000L);
        portraits.values().removeIf(rig -> now - rig.lastUsed > 5_000_000_000L);
    }

    public static void clear() {
        players.clear();
        portraits.clear();
    }

    public static final class Frame {
        /**
         * The 351 floats hold 9 × 13 = 117 points of x, y and z, laid out as (row * 9 + col) * 3.
         */
        public final float[] points = new float[351];
        public final float[] normals = new float[351];
        float bodyX, bodyY, bodyZ, pitch, yaw, roll;
        boolean alternateAtlas;
    }

    /**
     * collision and world stay null until prepare runs with collision enabled.
     */
    public static final class Rig {
        public final CapeCloth cloth;
        public final Frame frame = new Frame();
        long lastUsed, nextWeather;
        float exposure = 1, wet;
        PosedCapeBody collision;
        NearbyCapeWorld world;

        public Rig(int seed) {
            cloth = new CapeCloth(seed);
        }
    }

    private CapePhysics() {}
}
