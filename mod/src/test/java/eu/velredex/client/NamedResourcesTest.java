/*
 * Scans every Java source under src/main/java for the textual forms that name a velredex resource,
 * then checks that each one ships with the mod. Each pattern in FORMS captures a name in group 1.
 * Its format string turns that name into a path under assets/velredex/, or into a key prefixed
 * with "sound " or "lang ". Key mappings and music library entries are added from live code.
 * Finally, every sound file that sounds.json lists must exist as an .ogg.
 */
package eu.velredex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.ui.MusicLibrary;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;

class NamedResourcesTest {
    /**
     * Captures the path of an Identifier built inline in the velredex namespace; five of the
     * patterns below reuse it.
     */
    private static final String ID = "Identifier\\.fromNamespaceAndPath\\(\"velredex\",\\s*\"([^\"]+)\"";
    /** Forms in which the built code names a resource, and the file under assets/velredex/ (or the key) each needs. */
    private static final Map<Pattern, String> FORMS = Map.of(
            Pattern.compile("\"/assets/velredex/([^\"]+\\.\\w+)\""), "%s",
            Pattern.compile("(?:\"velredex\",\\s*|\\bid\\()\"((?:textures|font)/[^\"]+)\""), "%s",
            Pattern.compile("withVertexShader\\(" + ID), "shaders/%s.vsh",
            Pattern.compile("withFragmentShader\\(" + ID), "shaders/%s.fsh",
            Pattern.compile("FontDescription\\.Resource\\(\\s*" + ID), "font/%s.json",
            Pattern.compile("Event\\(" + ID), "sound %s",
            Pattern.compile("Category\\.register\\(" + ID), "lang key.category.velredex.%s",
            Pattern.compile("translatable\\(\"([^\"]*velredex[^\"]*)\""), "lang %s");

    @Test
    void everyResourceTheBuiltCodeNamesShipsWithTheMod() throws Exception {
        List<String> needed = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                FORMS.forEach((form, resource) -> form.matcher(source).results().forEach(m -> needed.add(resource.formatted(m.group(1)))));
            }
        }
        for (KeyMapping key : PixoKeys.register(new KeyMapping[0])) needed.add("lang " + key.getName());
        for (MusicLibrary.Entry entry : MusicLibrary.entries()) needed.add("sound " + entry.sound());
        // Fails when the scan found nothing, for example from a wrong working directory, because
        // an empty list would let every later check pass.
        assertTrue(needed.contains("shaders/core/motion_blur.fsh"), "the built sources were read");

        JsonObject sounds = json("sounds.json"), lang = json("lang/en_us.json");
        for (String name : needed) {
            // substring(6) and substring(5) strip the "sound " and "lang " prefixes, so "lang
            // key.category.velredex.x" is looked up in en_us.json as "key.category.velredex.x".
            if (name.startsWith("sound ")) assertTrue(sounds.has(name.substring(6)), name);
            else if (name.startsWith("lang ")) assertTrue(lang.has(name.substring(5)), name);
            else assertTrue(getClass().getResource("/assets/velredex/" + name) != null, name);
        }
        for (var event : sounds.entrySet())
            for (var sound : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                String file = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
                // substring(9) drops nine characters, the length of "velredex:", so a name
                // "velredex:music/a" must exist as sounds/music/a.ogg.
                assertTrue(getClass().getResource("/assets/velredex/sounds/" + file.substring(9) + ".ogg") != null, file);
            }
    }

    private static JsonObject json(String path) throws Exception {
        // Reads from the test classpath as UTF-8; a file that is not there gives a null stream,
        // and the reader constructor throws on it.
        try (var reader = new InputStreamReader(NamedResourcesTest.class.getResourceAsStream("/assets/velredex/" + path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
