/*
 * Applies a fixed list of low-cost vanilla and Sodium settings and undoes them from a JSON backup
 * of the values they replaced. Each Setting pairs a backup key and its Potato value with a getter
 * and setter on the live options. settings() rebuilds the list on every call, so reads and writes
 * reach the current option objects. toggle() writes the backup only when none exists, then applies
 * the values and saves. restore() applies what the backup holds, saves and deletes the file, and
 * backedUp remembers whether the file exists.
 */
package eu.velredex.client.performance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import eu.velredex.client.config.ClientConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.gui.SodiumOptions;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.server.level.ParticleStatus;

/**
 * The reversible Potato preset: the lowest video settings of {@link PerformancePreset}, with every value it
 * changes kept in a backup until Reset (or a second press) puts them back.
 */
public final class PotatoPreset {
    private record Setting(String key, Object potato, Supplier<Object> value, Consumer<Object> apply) {}
    /**
     * Null until the first check. After that, toggle() and restore() keep it in step with the file
     * instead of testing the disk again.
     */
    private static Boolean backedUp;

    public static boolean canRestore() {
        if (backedUp == null) backedUp = Files.exists(backup());
        return backedUp;
    }

    /** On while a backup exists and the live settings still hold the Potato values. */
    public static boolean enabled() { return canRestore() && settings().stream().allMatch(s -> s.potato().equals(s.value().get())); }

    public static void toggle() throws IOException {
        if (enabled()) { restore(); return; }
        List<Setting> settings = settings();
        // An existing backup is kept. Pressing again after the player changed one Potato value
        // reapplies Potato without losing the values from before the first press.
        if (!canRestore()) {
            JsonObject saved = new JsonObject();
            // Enums are stored by constant name; other values go through Gson as numbers or
            // booleans.
            for (Setting s : settings) saved.add(s.key(), s.value().get() instanceof Enum<?> e ? new JsonPrimitive(e.name()) : ClientConfig.GSON.toJsonTree(s.value().get()));
            Files.createDirectories(backup().getParent());
            Files.writeString(backup(), ClientConfig.GSON.toJson(saved));
            backedUp = true;
        }
        for (Setting s : settings) s.apply().accept(s.potato());
        save();
    }

    public static void restore() throws IOException {
        if (!canRestore()) return;
        JsonObject saved = JsonParser.parseString(Files.readString(backup())).getAsJsonObject();
        for (Setting s : settings()) {
            // Keys missing from the backup, and enum names that no longer match a constant, leave
            // that setting unchanged.
            Object value = saved.has(s.key()) ? value(saved.get(s.key()), s.potato()) : null;
            if (value != null) s.apply().accept(value);
        }
        // Saved before the backup is deleted: if the save throws, the file and backedUp stay as
        // they were.
        save();
        Files.deleteIfExists(backup());
        backedUp = false;
    }

    /** A backed-up value of the same type as the Potato value. */
    private static Object value(JsonElement saved, Object potato) {
        if (potato instanceof Enum<?> e) return Arrays.stream(e.getDeclaringClass().getEnumConstants()).filter(c -> c.name().equals(saved.getAsString())).findFirst().orElse(null);
        // The Java type of the Potato value picks the reader, so a backup entry of another JSON
        // type makes this throw and stops the restore.
        return potato instanceof Integer ? (Object) saved.getAsInt() : potato instanceof Double ? (Object) saved.getAsDouble() : (Object) saved.getAsBoolean();
    }

    /**
     * Resolved from the game directory on each call; canRestore() only checks whether this file
     * exists.
     */
    private static Path backup() { return Minecraft.getInstance().gameDirectory.toPath().resolve("config/velredex-test/potato-backup.json"); }

    private static void save() throws IOException {
        Minecraft mc = Minecraft.getInstance();
        mc.options.save();
        SodiumOptions.writeToDisk(SodiumClientMod.options());
        // Reads mipmapLevels back after saving, so the game's mip level matches the value just
        // applied or restored.
        mc.updateMaxMipLevel((Integer) mc.options.mipmapLevels().get());
        mc.delayTextureReload();
        // allChanged runs only while a level is loaded; the other steps also run from menus.
        if (mc.level != null) mc.levelRenderer.allChanged();
    }

    private static List<Setting> settings() {
        Options o = Minecraft.getInstance().options;
        SodiumOptions sodium = SodiumClientMod.options();
        // The keys name the backup entries, so renaming one stops an older backup from restoring
        // that setting. enabled() compares with equals, so each Potato value must have the
        // option's exact boxed type, for example 0.5D for a Double option rather than 0.5f.
        return List.of(
            option("renderDistance", o.renderDistance(), 2), option("simulationDistance", o.simulationDistance(), 5),
            option("entityDistanceScaling", o.entityDistanceScaling(), 0.5D), option("cloudStatus", o.cloudStatus(), CloudStatus.OFF),
            option("particles", o.particles(), ParticleStatus.MINIMAL), option("entityShadows", o.entityShadows(), false),
            option("ambientOcclusion", o.ambientOcclusion(), false), option("biomeBlendRadius", o.biomeBlendRadius(), 0),
            option("menuBackgroundBlurriness", o.menuBackgroundBlurriness(), 0), option("mipmapLevels", o.mipmapLevels(), 0),
            option("maxAnisotropyBit", o.maxAnisotropyBit(), 0), option("cutoutLeaves", o.cutoutLeaves(), false),
            option("vignette", o.vignette(), false), option("improvedTransparency", o.improvedTransparency(), false),
            option("enableVsync", o.enableVsync(), false), option("framerateLimit", o.framerateLimit(), 260),
            new Setting("sodium.chunkBuilderThreads", 0, () -> sodium.performance.chunkBuilderThreads, v -> sodium.performance.chunkBuilderThreads = (Integer) v),
            new Setting("sodium.animateOnlyVisibleTextures", true, () -> sodium.performance.animateOnlyVisibleTextures, v -> sodium.performance.animateOnlyVisibleTextures = (Boolean) v),
            new Setting("sodium.useEntityCulling", true, () -> sodium.performance.useEntityCulling, v -> sodium.performance.useEntityCulling = (Boolean) v),
            new Setting("sodium.useFogOcclusion", true, () -> sodium.performance.useFogOcclusion, v -> sodium.performance.useFogOcclusion = (Boolean) v),
            new Setting("sodium.useBlockFaceCulling", true, () -> sodium.performance.useBlockFaceCulling, v -> sodium.performance.useBlockFaceCulling = (Boolean) v),
            new Setting("sodium.useAdvancedStagingBuffers", true, () -> sodium.advanced.useAdvancedStagingBuffers, v -> sodium.advanced.useAdvancedStagingBuffers = (Boolean) v),
            new Setting("sodium.enableMemoryTracing", false, () -> sodium.advanced.enableMemoryTracing, v -> sodium.advanced.enableMemoryTracing = (Boolean) v));
    }

    /**
     * Raw types let one helper wrap any OptionInstance, reading and writing its value as Object.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Setting option(String key, OptionInstance option, Object potato) { return new Setting(key, potato, option::get, option::set); }
    private PotatoPreset() {}
}
