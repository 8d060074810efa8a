// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

/** Records graphics commands; with no GPU behind it, it checks that what it is given is still open and keeps what is written into a texture. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor) {
        return createRenderPass(label, color, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor,
                                      GpuTextureView depth, OptionalDouble clearDepth) {
        open(color.texture());
        if (depth != null) open(depth.texture());
        return new RenderPass(label.get());
    }

    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) { return new GpuBuffer.MappedView(buffer); }

    public void writeToTexture(GpuTexture texture, NativeImage image) { open(texture); texture.write(image); }

    public void copyTextureToTexture(GpuTexture source, GpuTexture target, int mipLevel, int targetX, int targetY,
                                     int sourceX, int sourceY, int width, int height) {
        open(source);
        open(target);
    }

    private static void open(GpuTexture texture) {
        if (texture.isClosed()) throw new IllegalStateException("Texture already closed");
    }
}
