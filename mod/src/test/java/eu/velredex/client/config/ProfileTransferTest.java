/*
 * Checks the round trip of exporting a profile to a file and importing it back, and the checks
 * ProfileTransfer.parse applies to incoming documents. The parse checks covered are cleaning the
 * name, falling back to a default name, and refusing a null profile, a foreign format or text that
 * is not JSON.
 */
package eu.velredex.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileTransferTest {
    @Test
    void exportedProfileImportsAsACopy(@TempDir Path dir) throws IOException {
        ClientConfig config = new ClientConfig(dir);
        config.load();
        // Changes a module setting and a profile list before the export, so the import can be
        // shown to carry both.
        config.state("zoom").set("factor", 8.0);
        config.profile().customColors.add("#123456");
        Path file = dir.resolve("shared.json");
        ProfileTransfer.write(file, config.exportProfile("Default"));

        // Importing under a name that already exists gives a new name instead of replacing the
        // original, so "Default" comes back as "Default 2".
        String name = config.importProfile(ProfileTransfer.read(file));
        config.select(name);
        assertEquals("Default 2", name);
        assertEquals(8.0, config.state("zoom").number("factor"));
        assertEquals(List.of("#123456"), config.profile().customColors);
    }

    @Test
    void importCleansTheNameAndRejectsOtherDocuments() throws IOException {
        JsonObject document = ProfileTransfer.snapshot("Default", new ClientConfig.Profile());
        document.addProperty("name", "../../evil<b> name that is far too long to keep");
        // The expected value shows dots, slashes and angle brackets removed and the tail cut off,
        // which leaves 31 characters here.
        assertEquals("evilb name that is far too long", ProfileTransfer.parse(document.toString()).name());
        document.addProperty("name", "<>/");
        // When nothing is left after cleaning, the name falls back to "Imported".
        assertEquals("Imported", ProfileTransfer.parse(document.toString()).name());
        document.add("profile", null);
        // A profile member set to JSON null fails with IOException rather than giving an empty
        // profile.
        assertThrows(IOException.class, () -> ProfileTransfer.parse(document.toString()));
        document.addProperty("format", "velredex-chat-filters");
        assertThrows(IOException.class, () -> ProfileTransfer.parse(document.toString()));
        // Plain text that is not JSON is also reported as IOException, not as a parser exception.
        assertThrows(IOException.class, () -> ProfileTransfer.parse("not a profile"));
    }
}
