package eu.velredex.client.config;

import com.google.gson.JsonElement;

import eu.velredex.client.ui.MusicLibrary;

import java.util.List;
import java.util.Set;

/** The "select at least one" lists of the menu: backgrounds and songs, cycled over the selected entries only. */
public final class MenuSelection {
    public static final List<String> BACKGROUNDS = List.of("classic", "millennium", "hall", "cavern", "dyinglight", "sands_of_dawn");
    /** The built-in song options of menu_music, which the menu replaces with the live library. */
    public static final Set<String> SONGS = Set.of("normal", "halloween", "afterglow", "far_horizon", "sands_of_dawn", "astral_voyage", "cleopatra");

    /** The selectable keys of a module; songs follow the live music library, downloaded songs included. */
    public static List<String> keys(String id) {
        // The song list is live, so its indexes can change when songs are added or removed.
        return switch (id) { case "background" -> BACKGROUNDS; case "menu_music" -> MusicLibrary.keys(); default -> List.of(); };
    }

    /** An entry without a stored choice (such as a newly downloaded song) counts as selected. */
    public static boolean enabled(ClientConfig.State state, String key) {
        JsonElement value = state == null || state.settings == null ? null : state.settings.get(key);
        // Only a stored boolean false deselects an entry. A missing state, setting or non-boolean
        // value counts as selected.
        return value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean() || value.getAsBoolean();
    }

    public static int count(ClientConfig.State state, List<String> keys) { return (int) keys.stream().filter(key -> enabled(state, key)).count(); }
    /** The last selected entry cannot be turned off. */
    public static boolean canToggle(ClientConfig.State state, List<String> keys, String key) { return !keys.contains(key) || !enabled(state, key) || count(state, keys) > 1; }

    /** {@code index} if it is selected, else the next selected entry after it. */
    public static int current(ClientConfig.State state, List<String> keys, int index) {
        if (keys.isEmpty()) return 0;
        // floorMod wraps negative indexes: -1 with six keys starts at 5.
        int start = Math.floorMod(index, keys.size());
        for (int i = 0; i < keys.size(); i++) { int at = (start + i) % keys.size(); if (enabled(state, keys.get(at))) return at; }
        // When nothing is selected, the wrapped index is returned unchanged.
        return start;
    }

    /** The next selected entry in {@code direction}, wrapping; {@code current} when no other one is selected. */
    public static int next(ClientConfig.State state, List<String> keys, int current, int direction) {
        if (keys.isEmpty()) return 0;
        // Steps start at 1, so current is only the fallback. With four keys, current 0 and
        // direction -1, indexes 3, 2 and 1 are checked.
        for (int i = 1; i < keys.size(); i++) { int at = Math.floorMod(current + (direction < 0 ? -i : i), keys.size()); if (enabled(state, keys.get(at))) return at; }
        return Math.floorMod(current, keys.size());
    }

    /** Keeps one entry of each list selected and the menu background on a selected one. The song index is left as is: keys() resolves it. */
    public static void normalize(ClientConfig.Profile profile) {
        for (String id : List.of("background", "menu_music")) {
            ClientConfig.State state = profile.modules.get(id);
            // Modules without stored state are skipped. They already count every entry as
            // selected.
            if (state != null && !keys(id).isEmpty() && count(state, keys(id)) == 0) state.set(keys(id).getFirst(), true);
        }
        ClientConfig.State background = profile.modules.get("background");
        int index = BACKGROUNDS.indexOf(profile.menuBackground);
        // A background not in the list searches from index 0. A missing background state selects
        // everything, so the index stands.
        if (index < 0 || !enabled(background, profile.menuBackground)) profile.menuBackground = BACKGROUNDS.get(current(background, BACKGROUNDS, Math.max(0, index)));
    }
    private MenuSelection() {}
}
