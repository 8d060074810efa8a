// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.gui;

import net.caffeinemc.mods.sodium.api.config.structure.ColorThemeBuilder;

/** Builds the entries of Sodium's options screen; the stand-in screen lays out its own, so only the theme is built. */
public class SodiumConfigBuilder {
    public ColorThemeBuilder buildFullConfig() { return new ColorThemeBuilder().setFullThemeRGB(0xFFFFFF, 0xFFFFFF, 0xA0A0A0); }
}
