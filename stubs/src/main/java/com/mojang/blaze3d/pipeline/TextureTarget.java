// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.pipeline;

/** A render target of its own textures, made at the given size. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        super(label, useDepth);
        resize(width, height);
    }
}
