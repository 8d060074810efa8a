// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** The resources of the selected packs, by identifier ("namespace:path" is assets/namespace/path). */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);
    /** Every resource whose path lies under the folder and that the filter accepts. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    default InputStream open(Identifier id) throws IOException {
        Resource resource = getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
        return resource.open();
    }
}
