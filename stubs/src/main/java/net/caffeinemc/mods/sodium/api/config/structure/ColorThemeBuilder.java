// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.api.config.structure;

/** The colours of an options page: highlight, text and muted text. */
public class ColorThemeBuilder {
    private int highlight, text, muted;

    public ColorThemeBuilder setFullThemeRGB(int highlight, int text, int muted) {
        this.highlight = highlight; this.text = text; this.muted = muted;
        return this;
    }
}
