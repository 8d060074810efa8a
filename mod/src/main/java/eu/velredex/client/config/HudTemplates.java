package eu.velredex.client.config;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Text formats of the text HUD modules: plain text with {@code {name}} placeholders that the HUD fills in. */
public final class HudTemplates {
    private static final Map<String, List<String>> PLACEHOLDERS = Map.of(
            "fps", List.of("fps"), "cps", List.of("cps", "left", "right"), "ping", List.of("ping"), "combo", List.of("combo"),
            "clock", List.of("time"), "speedometer", List.of("speed", "unit"), "reach", List.of("reach"),
            "server", List.of("server"), "coordinates", List.of("x", "y", "z", "dimension"));
    private static final Map<String, String> INITIAL = Map.of(
            "fps", "{fps} FPS", "cps", "{cps} CPS", "ping", "{ping} ms", "combo", "{combo} Combo", "clock", "{time}",
            "speedometer", "{speed} {unit}", "reach", "{reach} blocks", "server", "{server}", "coordinates", "{x}, {y}, {z}");

    public static boolean supports(String id) { return PLACEHOLDERS.containsKey(id); }
    public static String initial(String id) { return INITIAL.getOrDefault(id, ""); }
    public static String hint(String id) { return PLACEHOLDERS.getOrDefault(id, List.of()).stream().map(name -> "{" + name + "}").collect(Collectors.joining(", ")); }

    /** Any short plain text for modules without a template (such as the Twitch channel); a template uses only its module's placeholders. */
    public static boolean valid(String id, String text) {
        // Control characters and § are refused in every text, whether or not the module has a
        // template.
        if (text == null || text.length() > 96 || text.chars().anyMatch(c -> Character.isISOControl(c) || c == '§')) return false;
        List<String> names = PLACEHOLDERS.get(id);
        // Modules without placeholders accept any such text, blank included.
        if (names == null) return true;
        if (text.isBlank()) return false;
        for (int i = 0; i < text.length(); i++) {
            // The scan jumps past each placeholder's closing brace, so any '}' that reaches here
            // is unmatched.
            if (text.charAt(i) == '}') return false;
            if (text.charAt(i) != '{') continue;
            int end = text.indexOf('}', i);
            // An unclosed "{fps" and an unknown or empty name are both rejected.
            if (end < 0 || !names.contains(text.substring(i + 1, end))) return false;
            i = end;
        }
        return true;
    }

    /** Replaces each {@code {name}} in one pass; a placeholder without a value becomes empty. */
    public static String fill(String template, Map<String, String> values) {
        StringBuilder text = new StringBuilder(template.length() + 16);
        for (int i = 0; i < template.length(); i++) {
            // An unclosed '{' is copied as is. Inserted values are not rescanned, so a value
            // containing "{x}" stays literal.
            int end = template.charAt(i) == '{' ? template.indexOf('}', i) : -1;
            if (end < 0) text.append(template.charAt(i));
            else { text.append(values.getOrDefault(template.substring(i + 1, end), "")); i = end; }
        }
        return text.toString();
    }
    private HudTemplates() {}
}
