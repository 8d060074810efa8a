// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.config;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.gui.SodiumOptions;

/** Sodium's option registry: the options screen edits the bound values, applying them saves them. */
public class ConfigManager {
    public static final Config CONFIG = new Config();

    public static class Config {
        public void applyAllOptions() {
            try { SodiumOptions.writeToDisk(SodiumClientMod.options()); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        /** The option widgets read the bound values whenever they are built, so there is nothing cached to drop. */
        public void resetAllOptionsFromBindings() {}
    }
}
