// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.api.util;

/** Colour arithmetic on packed ARGB ints. */
public class ColorMixer {
    /** Multiplies two colours channel by channel, each channel scaled to 0..255. */
    public static int mulComponentWise(int a, int b) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) out |= ((a >>> shift & 0xFF) * (b >>> shift & 0xFF) + 127) / 255 << shift;
        return out;
    }
}
