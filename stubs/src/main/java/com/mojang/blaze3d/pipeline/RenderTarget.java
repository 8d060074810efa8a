// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A colour (and optionally depth) texture that passes draw into. */
public abstract class RenderTarget {
    public int width, height;
    private final String label;
    private final boolean useDepth;
    private GpuTexture colorTexture, depthTexture;
    private GpuTextureView colorTextureView, depthTextureView;

    protected RenderTarget(String label, boolean useDepth) { this.label = label; this.useDepth = useDepth; }

    public void resize(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        colorTexture = new GpuTexture(label + " / Color", width, height);
        colorTextureView = new GpuTextureView(colorTexture);
        if (useDepth) {
            depthTexture = new GpuTexture(label + " / Depth", width, height);
            depthTextureView = new GpuTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = depthTexture = null;
        colorTextureView = depthTextureView = null;
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }
}
