/*
 * Switches the game to a low-cost video setup: it backs up the options file, sets vanilla options
 * and saves them, then adjusts and saves Sodium's options, and finally reloads textures and chunks
 * so the changes take effect.
 */
package eu.velredex.client.performance;

import eu.velredex.client.PixoClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.gui.SodiumOptions;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.level.ParticleStatus;

public final class PerformancePreset {
    /** Applies a low-quality video preset, backing up options.txt once beforehand. */
    public static void applyMinecraft() {
        Minecraft mc = Minecraft.getInstance();
        Options o = mc.options;
        try {
            Path file = mc.gameDirectory.toPath().resolve("options.txt");
            Path backup = file.resolveSibling("options-before-velredex-performance.txt");
            // The backup is made only if none exists, so repeated use keeps the first copy.
            if (Files.exists(file) && !Files.exists(backup)) Files.copy(file, backup);
        } catch (IOException e) {
            // A failed backup is only logged; the preset is still applied.
            PixoClient.LOG.warn("Could not back up video options", e);
        }

        o.applyGraphicsPreset(GraphicsPreset.FAST);
        o.renderDistance().set(2);
        o.simulationDistance().set(5);
        o.entityDistanceScaling().set(0.5D);
        o.cloudStatus().set(CloudStatus.OFF);
        o.particles().set(ParticleStatus.MINIMAL);
        o.entityShadows().set(false);
        o.ambientOcclusion().set(false);
        o.biomeBlendRadius().set(0);
        o.menuBackgroundBlurriness().set(0);
        o.mipmapLevels().set(0);
        o.maxAnisotropyBit().set(0);
        o.cutoutLeaves().set(false);
        o.vignette().set(false);
        o.improvedTransparency().set(false);
        o.enableVsync().set(false);
        o.framerateLimit().set(260);
        // Vanilla options are saved before the Sodium block, whose failures are caught and logged
        // on their own.
        o.save();

        try {
            SodiumOptions sodium = SodiumClientMod.options();
            sodium.performance.chunkBuilderThreads = 0;
            sodium.performance.animateOnlyVisibleTextures = true;
            sodium.performance.useEntityCulling = true;
            sodium.performance.useFogOcclusion = true;
            sodium.performance.useBlockFaceCulling = true;
            sodium.advanced.useAdvancedStagingBuffers = true;
            sodium.advanced.enableMemoryTracing = false;
            SodiumOptions.writeToDisk(sodium);
        } catch (Exception e) {
            PixoClient.LOG.warn("Could not save Sodium performance options", e);
        }

        // Applies the zero mipmap setting and schedules a texture reload.
        mc.updateMaxMipLevel(0);
        mc.delayTextureReload();
        // Chunks are rebuilt only while a level is loaded.
        if (mc.level != null) mc.levelRenderer.allChanged();
    }

    private PerformancePreset() {}
}
