/*
 * Tests the HUD text templates. It fills module default formats with values and checks that a
 * template uses only the placeholders its module allows. It also checks that loading a saved
 * config resets an invalid format while keeping the Twitch channel text.
 */
package eu.velredex.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudTemplatesTest {
    /**
     * Reads the initial value of the module's "format" option, so the fill checks follow whatever
     * default the module declares.
     */
    private static String format(String module) {
        return (String) Modules.get(module).options().stream().filter(o -> o.key().equals("format")).findFirst().orElseThrow().initial();
    }

    @Test
    void fillsTheDefaultFormats() {
        assertEquals("144 FPS", HudTemplates.fill(format("fps"), Map.of("fps", "144")));
        assertEquals("12, 64, -3", HudTemplates.fill(format("coordinates"), Map.of("x", "12", "y", "64", "z", "-3")));
        // One pass: values are not read again, a missing value is empty, a lone brace stays.
        assertEquals("{x} at  {", HudTemplates.fill("{z} at {dimension} {", Map.of("z", "{x}")));
    }

    @Test
    void templatesUseOnlyTheirPlaceholdersAndOtherTextStaysPlain() {
        // The cases below expect a template to use only its module's placeholders, with balanced
        // braces, non-blank text and no § formatting code.
        assertTrue(HudTemplates.valid("fps", "FPS: {fps}"));
        assertFalse(HudTemplates.valid("fps", "{ping} ms"));
        assertFalse(HudTemplates.valid("fps", "{fps"));
        assertFalse(HudTemplates.valid("fps", "fps}"));
        assertFalse(HudTemplates.valid("fps", " "));
        assertFalse(HudTemplates.valid("fps", "§c{fps}"));
        assertEquals("{x}, {y}, {z}, {dimension}", HudTemplates.hint("coordinates"));
        // The Twitch chat module's text is a channel name, so both an empty value and plain text
        // with no placeholder pass.
        assertTrue(HudTemplates.valid("twitch_chat", ""));
        assertTrue(HudTemplates.valid("twitch_chat", "some_channel"));
        // toggle_sprint is expected to have no template.
        assertFalse(HudTemplates.supports("toggle_sprint"));
    }

    @Test
    void loadingKeepsTheTwitchChannelAndResetsABrokenFormat(@TempDir Path dir) throws Exception {
        ClientConfig config = new ClientConfig(dir);
        config.load();
        config.state("twitch_chat").set("channel", "some_channel");
        // "{ping}" is not a placeholder of fps, so after the save and load the format is expected
        // back at its default "{fps} FPS".
        config.state("fps").set("format", "{ping}");
        config.save();
        config.load();
        assertEquals("some_channel", config.state("twitch_chat").text("channel"));
        assertEquals("{fps} FPS", config.state("fps").text("format"));
    }
}
