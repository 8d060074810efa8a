// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** Sodium's options, kept as JSON in config/sodium-options.json of the game folder. */
public class SodiumOptions {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public PerformanceSettings performance = new PerformanceSettings();
    public AdvancedSettings advanced = new AdvancedSettings();

    public static class PerformanceSettings {
        public int chunkBuilderThreads = 0;
        public boolean animateOnlyVisibleTextures = true, useEntityCulling = true, useFogOcclusion = true, useBlockFaceCulling = true;
    }
    public static class AdvancedSettings {
        public boolean useAdvancedStagingBuffers = true, enableMemoryTracing = false;
    }

    private static Path file() { return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("sodium-options.json"); }
    /** Reads the options file; a missing or unreadable one gives the defaults. */
    public static SodiumOptions load() {
        try {
            Path file = file();
            if (Files.exists(file)) return GSON.fromJson(Files.readString(file), SodiumOptions.class);
        } catch (IOException | RuntimeException e) {
            // keep the defaults
        }
        return new SodiumOptions();
    }
    public static void writeToDisk(SodiumOptions options) throws IOException {
        Path file = file();
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(options));
    }
}
