/*
 * Tests how menu choices are picked from a module's on/off flags. It covers cycling through only
 * the selected backgrounds, refusing to turn off the last selected one, taking music keys from the
 * live library, and repairing a profile that selects no background.
 */
package eu.velredex.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.ui.MusicLibrary;

import java.util.List;

import org.junit.jupiter.api.Test;

class MenuSelectionTest {
    /**
     * Builds a state in which exactly the given backgrounds are on and every other key in
     * BACKGROUNDS is off.
     */
    private static ClientConfig.State only(String... selected) {
        ClientConfig.State state = new ClientConfig.State();
        for (String key : MenuSelection.BACKGROUNDS) state.set(key, List.of(selected).contains(key));
        return state;
    }

    @Test
    void cyclesOverSelectedEntriesAndKeepsTheLastOne() {
        List<String> keys = MenuSelection.BACKGROUNDS;
        ClientConfig.State state = only("hall", "dyinglight");
        // With hall and dyinglight on at indexes 2 and 4, current from 0 gives 2. Stepping
        // forward, 2 goes to 4 and 4 wraps back to 2; stepping back from 2 wraps to 4.
        assertEquals(2, MenuSelection.current(state, keys, 0));
        assertEquals(4, MenuSelection.next(state, keys, 2, 1));
        assertEquals(2, MenuSelection.next(state, keys, 4, 1));
        assertEquals(4, MenuSelection.next(state, keys, 2, -1));
        assertTrue(MenuSelection.canToggle(state, keys, "hall"));
        state.set("dyinglight", false);
        // Once hall is the only key on, it cannot be toggled, but classic, which is off, still
        // can. next from 2 then stays at 2.
        assertFalse(MenuSelection.canToggle(state, keys, "hall"));
        assertTrue(MenuSelection.canToggle(state, keys, "classic"));
        assertEquals(2, MenuSelection.next(state, keys, 2, 1));
    }

    @Test
    void songsFollowTheLiveLibrary() {
        assertEquals(MusicLibrary.keys(), MenuSelection.keys("menu_music"));
        // A song key with no flag in the state counts as enabled.
        assertTrue(MenuSelection.enabled(new ClientConfig.State(), "a_downloaded_song"));
    }

    @Test
    void normalizeKeepsOneBackgroundSelectedAndShown() {
        ClientConfig.Profile profile = new ClientConfig.Profile();
        profile.modules.put("background", only());
        profile.menuBackground = "hall";
        // With no background on and hall as the shown one, the profile is expected to switch to
        // classic with exactly one background selected.
        MenuSelection.normalize(profile);
        assertEquals("classic", profile.menuBackground);
        assertEquals(1, MenuSelection.count(profile.modules.get("background"), MenuSelection.BACKGROUNDS));
    }
}
