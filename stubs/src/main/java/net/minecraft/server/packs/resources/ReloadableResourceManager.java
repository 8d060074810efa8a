// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** The resources of the selected packs (folders holding assets/, a later pack over an earlier one), and the listeners
 *  that read them again on every reload. */
public final class ReloadableResourceManager implements ResourceManager {
    private final List<SimplePreparableReloadListener<?>> listeners = new ArrayList<>();
    private List<Path> packs = List.of();

    public void registerReloadListener(SimplePreparableReloadListener<?> listener) { listeners.add(listener); }

    /** Selects the packs, in order from lowest to highest, and runs every listener on them. */
    public void reload(List<Path> roots) {
        packs = List.copyOf(roots);
        // Listeners run one after another on the calling thread and all finish before reload
        // returns, unlike Minecraft, which prepares reloads on background executors and hands back
        // a reload instance to wait on.
        for (SimplePreparableReloadListener<?> listener : List.copyOf(listeners)) listener.reload(this);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(() -> Files.newInputStream(file)));
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path pack : packs) {
            Path assets = pack.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    Path start = namespace.resolve(folder);
                    if (!Files.isDirectory(start)) continue;
                    try (Stream<Path> files = Files.walk(start)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            Identifier id;
                            try { id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""), namespace.relativize(file).toString().replace('\\', '/')); }
                            catch (IllegalArgumentException invalid) { continue; }
                            if (filter.test(id)) found.put(id, new Resource(() -> Files.newInputStream(file)));
                        }
                    }
                }
            } catch (IOException e) { throw new UncheckedIOException("Could not list " + assets, e); }
        }
        return found;
    }
}
