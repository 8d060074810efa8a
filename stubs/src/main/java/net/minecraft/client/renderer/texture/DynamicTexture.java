// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

/** A texture whose pixels live in memory and are pushed to the GPU texture on upload. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        create(label.get(), pixels.getWidth(), pixels.getHeight());
        upload();
    }

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        pixels = new NativeImage(width, height, useCalloc);
        create(label, width, height);
    }

    private void create(String label, int width, int height) {
        texture = new GpuTexture(label, width, height);
        textureView = new GpuTextureView(texture);
    }

    public NativeImage getPixels() { return pixels; }

    public void upload() {
        if (pixels != null && texture != null) RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, pixels);
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
