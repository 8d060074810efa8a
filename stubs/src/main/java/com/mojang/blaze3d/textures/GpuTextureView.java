// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.textures;

/** A view of a texture as shaders see it. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return texture; }

    /**
     * Does nothing in this stub; Minecraft's views record being closed.
     */
    @Override public void close() { }
}
