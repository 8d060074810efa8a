// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A texture known to the texture manager: the GPU texture, its view and the sampler it is read with. */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    public GpuTexture getTexture() { return texture; }
    public GpuTextureView getTextureView() { return textureView; }
    public GpuSampler getSampler() { return sampler; }

    @Override
    public void close() {
        if (texture != null) texture.close();
        texture = null;
        textureView = null;
    }
}
