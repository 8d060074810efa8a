package eu.velredex.client.render;

import net.minecraft.client.Minecraft;

/** Keeps exclusive fullscreen off while borderless mode is enabled. */
public final class BorderlessWindow {
    /**
     * Applies the exclusive fullscreen state: off while borderless is enabled,
     * otherwise the value of the game's exclusive fullscreen option.
     */
    public static void update(boolean borderless) {
        var mc = Minecraft.getInstance();
        // Borderless mode overrides the saved option, and turning it off restores the saved
        // exclusive choice.
        mc.getWindow().setExclusiveFullscreen(!borderless && mc.options.exclusiveFullscreen().get());
    }

    private BorderlessWindow() {
    }
}
