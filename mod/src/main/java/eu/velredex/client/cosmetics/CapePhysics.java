/*
 * Runs the cape cloth simulation for each rendered avatar and hands back a sampled frame for
 * drawing. prepare picks or creates a rig, refreshes its weather readings, works out where the
 * cape hangs from the body's pose and swim or flight tilt, and feeds collisions, config values and
 * wind into the cloth. It then samples the 9×13 grid of points and rebuilds the normals. Live
 * players and portraits get rigs from two UUID maps that tick prunes. Locker previews keep their
 * rig on the preview state instead.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.ui.LockerView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/**
 * Keeps one cloth rig per player (and per portrait or locker preview) and
 * advances it each frame; rigs unused for a few seconds are dropped.
 */
public final class CapePhysics {
    /**
     * Snapshot handed to the renderer: 351 floats hold xyz for the 117 points of a 9-wide, 13-tall
     * grid. The body pose and atlas flag are stored here so drawing can restore the pose later.
     */
    public static final class Frame {
        public final float[] points = new float[351];
        public final float[] normals = new float[351];
        float bodyX, bodyY, bodyZ, pitch, yaw, roll;
        boolean px;
    }

    /**
     * Per-owner simulation state. lastUsed and nextWeather are System.nanoTime stamps; exposure
     * scales wind and wet is 0 or 1.
     */
    public static final class Rig {
        public final CapeCloth cloth;
        public final Frame frame = new Frame();
        long lastUsed;
        long nextWeather;
        float exposure = 1f;
        float wet;
        PosedCapeBody collision;
        NearbyCapeWorld world;

        public Rig(int seed) { cloth = new CapeCloth(seed); }
    }

    /**
     * Kept apart so a portrait of a player never shares cloth state with that player's in-world
     * cape.
     */
    private static final Map<UUID, Rig> players = new HashMap<>();
    private static final Map<UUID, Rig> portraits = new HashMap<>();
    private static long nextCleanup;

    /**
     * Returns null when the physics option is off or a non-preview state has no owner. Callers
     * treat null as "draw no cloth". Otherwise it returns the rig's reused Frame, which is
     * overwritten on the next call.
     */
    public static Frame prepare(AvatarRenderState state, HumanoidModel<AvatarRenderState> model) {
        ModelPart body = model.body;
        if (!PixoClient.bool("capes", "physics")) return null;
        CapeRenderState cosmetics = (CapeRenderState) state;
        long now = System.nanoTime();
        Rig rig;
        boolean mannequin = false;
        // Preview rigs use a fixed seed and live on the preview state, so they are never in the
        // maps and tick never prunes them.
        if (state instanceof LockerView.PreviewState m) {
            if (m.cloth == null) m.cloth = new Rig(5261656);
            rig = m.cloth;
            mannequin = true;
        } else {
            Avatar player = cosmetics.pixo$capeOwner();
            if (player == null) return null;
            Map<UUID, Rig> set = cosmetics.pixo$capePortrait() ? portraits : players;
            rig = set.get(player.getUUID());
            if (rig == null) {
                rig = new Rig(player.getUUID().hashCode());
                set.put(player.getUUID(), rig);
            }
            // Weather is read at most every 0.5 s. Example: outdoors at rain level 1 gives
            // exposure 1.5; under a roof it is 0.15 whatever the weather.
            if (now >= rig.nextWeather) {
                rig.nextWeather = now + 500_000_000L;
                rig.wet = player.isInWater() ? 1f : 0f;
                // Under open sky wind grows with rain; under cover it is mostly blocked.
                rig.exposure = !player.level().canSeeSky(player.blockPosition()) ? 0.15f
                        : 1f + player.level().getRainLevel(1f) * 0.5f;
            }
        }
        rig.lastUsed = now;

        float size = state.scale * 0.9375f;
        // Tilt in radians, from fall flying when not spin attacking, else from swimming. Example:
        // swimAmount 1 in water with xRot 0 gives toRadians(-90), about -1.571.
        double swim = state.isFallFlying && !state.isAutoSpinAttack
                ? Math.toRadians(state.fallFlyingScale() * (-90f - state.xRot))
                : state.swimAmount > 0f
                ? Math.toRadians(state.swimAmount * (-90f - (state.isInWater ? state.xRot : 0f))) : 0;
        double pitch = model.body.xRot - swim;
        double byaw = Math.toRadians(state.bodyRot) + model.body.yRot;
        // Cape anchor relative to the body pivot, then rotated by the swim/fly tilt.
        double localY = (model.body.y / 16.0F - 1.501 - Math.sin(model.body.xRot) * 0.125) * size;
        double depth = Math.cos(model.body.xRot) * 0.125 * size;
        // Rotates the (localY, depth) anchor by the tilt. With swim 0, dropped equals localY and
        // angled equals depth.
        double dropped = Math.cos(swim) * localY + Math.sin(swim) * depth;
        double angled = -Math.sin(swim) * localY + Math.cos(swim) * depth;
        if (state.isVisuallySwimming) {
            dropped += (Math.cos(swim) - 0.3 * Math.sin(swim)) * state.scale;
            angled += (Math.sin(swim) + 0.3 * Math.cos(swim)) * state.scale;
        }
        // Previews are placed at the origin; other avatars use their world position.
        double x = (mannequin ? 0 : state.x) + Math.sin(byaw) * angled;
        double y = (mannequin ? 0 : state.y) - dropped
                - (state.isCrouching ? 0.125 * state.scale : 0);
        double z = (mannequin ? 0 : state.z) - Math.cos(byaw) * angled;

        ClientConfig.State options = PixoClient.config().state("capes");
        // Body volumes are always rebuilt when collision is on, but block collision only applies
        // to live players, since previews and portraits have no real surroundings.
        if (options.bool("collision")) {
            if (rig.collision == null) rig.collision = new PosedCapeBody();
            rig.collision.update(model, state);
            rig.cloth.collisions(rig.collision.volumes);
            if (mannequin || cosmetics.pixo$capePortrait()) {
                rig.world = null;
                rig.cloth.environment(null);
            } else {
                if (rig.world == null) rig.world = new NearbyCapeWorld();
                rig.world.update(cosmetics.pixo$capeOwner(), x, y, z, size);
                rig.world.snapshot.frame(x, y, z, byaw, pitch, size);
                rig.cloth.environment(rig.world.snapshot);
            }
        } else {
            rig.cloth.collisions(null);
            rig.collision = null;
            rig.world = null;
            rig.cloth.environment(null);
        }
        // Config values are percentages, so 50 becomes 0.5.
        rig.cloth.configure((float) options.number("elasticity") / 100f, (float) options.number("damping") / 100f,
                (float) options.number("movement") / 100f, (float) options.number("bending") / 100f,
                (float) options.number("weight") / 100f);
        // Previews run on wall-clock seconds and others on entity age in seconds. Wind is muted
        // for a wet rig that has no block snapshot.
        rig.cloth.advance(mannequin ? now * 1.0e-9 : state.ageInTicks / 20.0,
                x, y, z, byaw, pitch, size, (float) options.number("wind")
                        * (rig.world == null && rig.wet > 0 ? 0f : rig.exposure), rig.wet);

        Frame frame = rig.frame;
        rig.cloth.sample(frame.points);
        normals(frame);
        // Recorded so the renderer can pose its own body part the same way before drawing the
        // points.
        frame.bodyX = model.body.x;
        frame.bodyY = model.body.y;
        frame.bodyZ = model.body.z;
        frame.pitch = model.body.xRot;
        frame.yaw = model.body.yRot;
        frame.roll = model.body.zRot;
        frame.px = CapeCatalog.alternateAtlas(state.skin.cape().texturePath());
        return frame;
    }

    /**
     * Estimates each point's normal as the cross product of its horizontal and vertical neighbour
     * differences. Indices are clamped at the borders, so edge points use one-sided differences.
     * The 1e-12 keeps a collapsed patch from dividing by zero.
     */
    private static void normals(Frame f) {
        float[] p = f.points;
        float[] n = f.normals;
        for (int y = 0; y < 13; y++) {
            for (int x = 0; x < 9; x++) {
                int i = (y * 9 + x) * 3;
                int a = (y * 9 + Math.max(0, x - 1)) * 3;
                int b = (y * 9 + Math.min(8, x + 1)) * 3;
                int c = (Math.max(0, y - 1) * 9 + x) * 3;
                int d = (Math.min(12, y + 1) * 9 + x) * 3;
                float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = p[b + 2] - p[a + 2];
                float vx = p[d] - p[c], vy = p[d + 1] - p[c + 1], vz = p[d + 2] - p[c + 2];
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                float len = (float) (1 / Math.sqrt(nx * nx + ny * ny + nz * nz + 1e-12));
                n[i] = nx * len; n[i + 1] = ny * len; n[i + 2] = nz * len;
            }
        }
    }

    /**
     * Clears all rigs when capes or physics are off. Otherwise it prunes at most once a second,
     * dropping rigs unused for over 5 s.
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

    private CapePhysics() {}
}
