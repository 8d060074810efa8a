// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.textures;

/** A texture in graphics memory; here only its label and size. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width, height;
    private boolean closed;

    public GpuTexture(String label, int width, int height) { this.label = label; this.width = width; this.height = height; }

    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}
