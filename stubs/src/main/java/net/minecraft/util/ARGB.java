// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util;

import org.joml.Vector3f;

public final class ARGB {
    private ARGB() {}

    /** Packs channels given from 0 to 1 into 0xAARRGGBB. */
    public static int colorFromFloat(float alpha, float red, float green, float blue) {
        return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    public static Vector3f vector3fFromRGB24(int rgb) { return new Vector3f((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F); }

    private static int channel(float value) { return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F); }
}
