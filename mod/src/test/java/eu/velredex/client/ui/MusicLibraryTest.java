/*
 * Starts Services and a game, initializes the mod, and ticks MusicLibrary until the catalogue has
 * entries with a hash. It checks their titles, their durations and the cached catalog.json. Then
 * it skips MenuMusic to Still Night and waits until that track is available. The track must be
 * cached as an .ogg of the catalogue's size, and the other hashed track must not be cached.
 */
package eu.velredex.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.PixoClient;
import eu.velredex.services.Services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.main.GameConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menu music library as MenuMusic ticks and asks it, against the services stand-in's music and its default tracks. */
class MusicLibraryTest {
    /**
     * Static and shared by the class; the velredex cache checked below lives under it.
     */
    @TempDir static Path game;

    /**
     * Ticks MusicLibrary and the current game every 20 ms until done holds, and fails after 15
     * seconds.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            MusicLibrary.tick();
            Minecraft.getInstance().runTick(false);
            Thread.sleep(20);
        }
    }

    @Test
    void theCatalogueAndTheChosenTrackAreCached() throws Exception {
        try (Services services = Services.start(0)) {
            services.settings().forEach(System::setProperty);
            new Minecraft(new GameConfig(new GameConfig.UserData(new User("Player", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                    new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
            PixoClient.initialize(game);
            // Waits for at least one entry with a non-empty hash; entries without one are left out
            // of the checks below.
            until(() -> MusicLibrary.entries().stream().anyMatch(track -> !track.hash().isEmpty()));
            List<MusicLibrary.Entry> tracks = MusicLibrary.entries().stream().filter(track -> !track.hash().isEmpty()).toList();
            assertEquals(List.of("Quiet Dawn", "Still Night"), tracks.stream().map(MusicLibrary.Entry::title).toList());
            // The durations compare as the doubles 20.0 and 12.0, in title order.
            assertEquals(List.of(20.0, 12.0), tracks.stream().map(MusicLibrary.Entry::duration).toList());
            assertTrue(Files.isRegularFile(game.resolve("velredex/cache/music/catalog.json")));

            // skip(1) is repeated up to 20 times until Still Night is the current title.
            for (int i = 0; i < 20 && !MenuMusic.title().equals("Still Night"); i++) MenuMusic.skip(1);
            until(() -> MusicLibrary.available(tracks.get(1)));
            // The file is named after the track's hash, and its size must equal the catalogue's
            // byte count.
            assertEquals(tracks.get(1).bytes(), Files.size(game.resolve("velredex/cache/music/" + tracks.get(1).hash() + ".ogg")));
            assertFalse(MusicLibrary.cached(tracks.get(0)), "only the chosen track is fetched");
        }
    }
}
