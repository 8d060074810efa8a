package eu.velredex.client;

import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.ui.UiSounds;

/** Fullbright is on while the module is enabled and its "active" switch is set; the key flips that switch. */
public final class Fullbright {
    public static boolean active() { return PixoClient.on("fullbright") && PixoClient.bool("fullbright", "active"); }

    /** Returns whether the key press was used; pressing it while the module is disabled turns Fullbright on. */
    public static boolean toggle() {
        if (PixoClient.config() == null) return false;
        ClientConfig.State state = PixoClient.config().state("fullbright");
        // Returns false, leaving the key press unused, when the keybind option is off or the
        // module has no state.
        if (state == null || !state.bool("use_keybind")) return false;
        boolean next = !active();
        // Turning on also enables the module, because active() needs both. Turning off leaves the
        // module enabled.
        if (next) state.enabled = true;
        state.set("active", next);
        PixoClient.apply();
        PixoClient.saveAsync(null);
        UiSounds.toggle(next);
        return true;
    }
    private Fullbright() {}
}
