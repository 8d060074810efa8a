// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client;

import net.caffeinemc.mods.sodium.client.gui.SodiumOptions;

/** Holds Sodium's options, read from its options file the first time they are asked for. */
public class SodiumClientMod {
    private static SodiumOptions options;
    public static SodiumOptions options() {
        if (options == null) options = SodiumOptions.load();
        return options;
    }
}
