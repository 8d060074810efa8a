// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture in graphics memory: its label, size and the texels last written into it (ARGB, none before a write). */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width, height;
    private boolean closed;
    private int[] texels;

    public GpuTexture(String label, int width, int height) { this.label = label; this.width = width; this.height = height; }

    public boolean isClosed() { return closed; }

    public void write(NativeImage image) {
        texels = new int[width * height];
        for (int y = 0; y < Math.min(height, image.getHeight()); y++) for (int x = 0; x < Math.min(width, image.getWidth()); x++) texels[y * width + x] = image.getPixel(x, y);
    }
    /** The texel at x, y as last written (ARGB), or 0 before any write. */
    public int texel(int x, int y) { return texels == null ? 0 : texels[y * width + x]; }

    @Override public void close() { closed = true; }
}
