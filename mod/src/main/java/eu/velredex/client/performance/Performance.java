/*
 * Holds global performance switches as static volatile fields that sync refreshes from the client
 * settings, plus a per-window particle budget. sync derives most switches from the master
 * "performance" setting and also notifies the texture and mesh code when their switches change.
 */
package eu.velredex.client.performance;

import eu.velredex.client.PixoClient;
import eu.velredex.client.cosmetics.ContentTextures;
import eu.velredex.client.cosmetics.HeadShieldMesh;

import net.minecraft.client.Minecraft;

public final class Performance {
    public static volatile boolean cosmeticFrames;
    public static volatile boolean shieldMeshes;
    public static volatile boolean keyframes;
    public static volatile boolean signTextCache;
    public static volatile double signTextDistanceSquared;
    public static volatile boolean entityOcclusion;
    public static volatile boolean blockEntityOcclusion;
    public static volatile boolean dynamicOcclusion;
    public static volatile boolean cullArmorStandNames;
    public static volatile boolean cullTextDisplays;
    public static volatile boolean cullBlockDisplays;
    public static volatile boolean cullItemDisplays;
    public static volatile int occlusionInterval;
    public static volatile int menuFps;
    public static volatile int unfocusedFps;
    public static volatile double entityDistanceSquared;
    public static volatile double blockEntityDistanceSquared;
    public static volatile boolean skipParticlePhysics;
    public static volatile int particleLimit;
    private static long particleWindow;
    private static int particleCount;
    private static String loggedStatus;

    public static boolean allowParticle(double x, double y, double z) {
        // A limit of zero or below, as set when the feature is off, admits every particle.
        if (particleLimit <= 0) return true;
        Minecraft mc = Minecraft.getInstance();
        // 9216 is 96 squared, so particles farther than 96 blocks from the player are always
        // rejected; with no player the distance check is skipped.
        if (mc.player != null && mc.player.distanceToSqr(x, y, z) > 9216.0D) return false;
        // Counts in 50 ms windows of System.nanoTime.
        long window = System.nanoTime() / 50_000_000L;
        if (window != particleWindow) {
            particleWindow = window;
            particleCount = 0;
        }
        // Post-increment admits exactly particleLimit per window: with a limit of 3, counts 0, 1
        // and 2 pass and 3 fails.
        return particleCount++ < particleLimit;
    }

    public static void sync() {
        // Earlier values are captured so the texture and mesh hooks below fire only on an actual
        // change.
        boolean previousFrames = cosmeticFrames;
        boolean previousMeshes = shieldMeshes;
        boolean enabled = PixoClient.on("performance");
        entityOcclusion = enabled && PixoClient.bool("performance", "entity_occlusion");
        blockEntityOcclusion = enabled && PixoClient.bool("performance", "block_entity_occlusion");
        dynamicOcclusion = enabled && PixoClient.bool("performance", "dynamic_occlusion");
        // The interval and the four cull switches are read even when the master setting is off.
        occlusionInterval = (int) PixoClient.number("performance", "occlusion_interval");
        cullArmorStandNames = PixoClient.bool("performance", "cull_armor_stand_names");
        cullTextDisplays = PixoClient.bool("performance", "cull_text_displays");
        cullBlockDisplays = PixoClient.bool("performance", "cull_block_displays");
        cullItemDisplays = PixoClient.bool("performance", "cull_item_displays");
        // Runs on every sync, after the occlusion switches have been updated.
        ClientOcclusion.clear();
        menuFps = enabled && PixoClient.bool("performance", "limit_menu")
                ? (int) PixoClient.number("performance", "menu_fps") : 0;
        unfocusedFps = enabled && PixoClient.bool("performance", "limit_unfocused")
                ? (int) PixoClient.number("performance", "unfocused_fps") : 0;
        // Stored squared so callers can compare against squared distances; 64 becomes 4096, and 0
        // when disabled.
        entityDistanceSquared = enabled ? Math.pow(PixoClient.number("performance", "entity_distance"), 2.0D) : 0.0D;
        blockEntityDistanceSquared = enabled ? Math.pow(PixoClient.number("performance", "block_entity_distance"), 2.0D) : 0.0D;
        particleLimit = enabled && PixoClient.bool("performance", "particle_budget")
                ? (int) PixoClient.number("performance", "particle_limit") : 0;
        // Inverted: physics is skipped when the particle_physics setting is off.
        skipParticlePhysics = enabled && !PixoClient.bool("performance", "particle_physics");
        cosmeticFrames = enabled && PixoClient.bool("performance", "frames");
        shieldMeshes = enabled && PixoClient.bool("performance", "meshes");
        keyframes = enabled && PixoClient.bool("performance", "keyframes");
        signTextCache = enabled && PixoClient.bool("performance", "sign_text_cache");
        signTextDistanceSquared = enabled ? Math.pow(PixoClient.number("performance", "sign_text_distance"), 2.0D) : 0.0D;
        // Frames are cleared only when the feature turns off, not when it turns on.
        if (previousFrames && !cosmeticFrames) ContentTextures.clearFrames();
        if (previousMeshes != shieldMeshes) HeadShieldMesh.mode(shieldMeshes);

        String status = "enabled=" + enabled + ", entity occlusion=" + entityOcclusion
                + ", block entity occlusion=" + blockEntityOcclusion
                + ", sign cache=" + signTextCache + ", visibility interval=" + occlusionInterval + "ms";
        // The summary is logged only when it differs from the last one logged.
        if (!status.equals(loggedStatus)) {
            loggedStatus = status;
            PixoClient.LOG.info("Velredex performance: {}", status);
        }
    }

    private Performance() {}
}
