/*
 * Starts a Services instance on a free port and copies its settings into system properties, so
 * ModrinthPacks talks to it. The test then checks search filtering by game version, by sort and
 * category, and by a query that ignores case, and an empty result. It ends with an install,
 * checking the file's name and its zip content.
 */
package eu.velredex.client.packs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.services.Services;

import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The resource-pack browser's search and install, against the services stand-in's Modrinth and its default packs. */
class ModrinthPacksTest {
    private static List<String> titles(ModrinthPacks.Results results) { return results.packs().stream().map(ModrinthPacks.Pack::title).toList(); }

    @Test
    void searchesThePacksAndInstallsOneWithItsHashChecked(@TempDir Path resourcepacks) throws Exception {
        try (Services services = Services.start(0)) {
            // The search and install calls below find the server only through these properties.
            services.settings().forEach(System::setProperty);
            assertEquals(List.of("Crisp Stone", "Night Glow", "Soft Pastels"), titles(ModrinthPacks.search("", "26.1", 0).get()));
            // For game version 1.21.11, Night Glow drops out of the results.
            assertEquals(List.of("Crisp Stone", "Soft Pastels"), titles(ModrinthPacks.search("", "1.21.11", 0).get()));
            // With the extra arguments "relevance" and "64x", only Night Glow is returned.
            assertEquals(List.of("Night Glow"), titles(ModrinthPacks.search("", "26.1", 0, "relevance", "64x").get()));
            // The upper-case query still finds Crisp Stone.
            ModrinthPacks.Results stone = ModrinthPacks.search("STONE", "26.1", 0).get();
            assertEquals(List.of("Crisp Stone"), titles(stone));
            // A query matching nothing gives a total of 0 rather than failing.
            assertEquals(0, ModrinthPacks.search("obsidian", "26.1", 0).get().total());

            Path installed = ModrinthPacks.install(stone.packs().getFirst(), "26.1", resourcepacks).get();
            // The file is named modrinth- followed by 8 and then 12 lower-case hex digits, never
            // by the pack's title.
            assertTrue(installed.getFileName().toString().matches("modrinth-[0-9a-f]{8}-[0-9a-f]{12}\\.zip"), installed.toString());
            try (ZipFile zip = new ZipFile(installed.toFile())) { assertNotNull(zip.getEntry("assets/minecraft/textures/block/stone.png")); }
        }
    }
}
