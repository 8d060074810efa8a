// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

public final class TextureUtil {
    /** Gives every fully transparent pixel the average colour of the visible ones, keeping alpha 0, so filtered edges do not darken. */
    public static void solidify(NativeImage image) {
        long r = 0, g = 0, b = 0, visible = 0;
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
            int c = image.getPixel(x, y);
            if (c >>> 24 == 0) continue;
            r += c >> 16 & 255; g += c >> 8 & 255; b += c & 255; visible++;
        }
        if (visible == 0) return;
        int solid = (int) (r / visible) << 16 | (int) (g / visible) << 8 | (int) (b / visible);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++)
            if (image.getPixel(x, y) >>> 24 == 0) image.setPixel(x, y, solid);
    }
}
