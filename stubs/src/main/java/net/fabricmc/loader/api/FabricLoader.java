// Stand-in for Fabric Loader: only what Velredex uses, written from its callers.
package net.fabricmc.loader.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded mods, by id. The game itself is the mod "minecraft"; the launcher adds the mods it loads. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private FabricLoader() { addMod("minecraft", "26.1"); }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    /** For the launcher: records a loaded mod and its version. */
    public void addMod(String id, String version) { mods.put(id, new ModContainer(new ModMetadata(id, new Version(version)))); }

    public record ModContainer(ModMetadata getMetadata) {}
    public record ModMetadata(String getId, Version getVersion) {}
    public record Version(String getFriendlyString) {}
}
