/*
 * Checks that ProfileWriter's asynchronous saves and close() store the newest in-memory state.
 * Each check reads the result back through a fresh ClientConfig over the same directory.
 */
package eu.velredex.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileWriterTest {
    /**
     * Loads the directory into a new ClientConfig, so the value comes from disk and not from the
     * instance under test.
     */
    private static double zoomFactor(Path dir) {
        ClientConfig loaded = new ClientConfig(dir);
        loaded.load();
        return loaded.state("zoom").number("factor");
    }

    @Test
    void savedProfilesLoadBackAndCloseWritesTheLastState(@TempDir Path dir) throws Exception {
        ClientConfig config = new ClientConfig(dir);
        config.load();
        ProfileWriter writer = new ProfileWriter(config);
        config.state("zoom").set("factor", 6.0);
        CompletableFuture<?> first = writer.save();
        config.state("zoom").set("factor", 8.0);
        writer.save().get(5, TimeUnit.SECONDS);
        // The first save may finish after the second one starts. Waiting for both and then reading
        // 8.0 shows that an earlier save never overwrites a later value.
        first.get(5, TimeUnit.SECONDS);
        assertEquals(8.0, zoomFactor(dir));

        config.state("zoom").set("factor", 12.0); // never saved: close() still writes it
        writer.close();
        assertEquals(12.0, zoomFactor(dir));
        // After close() the writer refuses more work: save() returns a future that has already
        // failed, rather than throwing.
        assertTrue(writer.save().isCompletedExceptionally());
    }

    @Test
    void closeWithoutAnySaveWritesTheProfiles(@TempDir Path dir) {
        ClientConfig config = new ClientConfig(dir);
        config.load();
        config.state("zoom").set("factor", 3.0);
        // close() writes the profiles even when save() was never called.
        new ProfileWriter(config).close();
        assertEquals(3.0, zoomFactor(dir));
    }
}
