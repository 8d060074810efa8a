// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image in memory, pixels kept as ARGB ints; PNG input is decoded with ImageIO. */
public final class NativeImage implements AutoCloseable {
    /**
     * Only RGBA exists in this stub; Minecraft's format enum also has RGB and luminance formats.
     */
    public enum Format { RGBA }

    private final int width, height;
    private int[] pixels;

    /**
     * The zero flag is ignored, since a Java array always starts zeroed; Minecraft uses it to
     * choose zeroed or uninitialised native memory.
     */
    public NativeImage(int width, int height, boolean zero) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width; this.height = height; this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) throw new IOException("Could not decode image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public static NativeImage read(byte[] bytes) throws IOException { return read(new ByteArrayInputStream(bytes)); }

    public Format format() { return Format.RGBA; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return pixels()[index(x, y)]; }
    public void setPixel(int x, int y, int argb) { pixels()[index(x, y)] = argb; }
    public void setPixelABGR(int x, int y, int abgr) { setPixel(x, y, swap(abgr)); }

    public int[] getPixelsABGR() {
        int[] out = pixels().clone();
        for (int i = 0; i < out.length; i++) out[i] = swap(out[i]);
        return out;
    }

    @Override public void close() { pixels = null; }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }

    private static int swap(int color) { return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >>> 16 & 0xFF; }
}
