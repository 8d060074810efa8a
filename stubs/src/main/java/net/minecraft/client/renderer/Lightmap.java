// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** The 16x16 light texture: block light by sky light. */
public class Lightmap {
    private final GpuTexture texture = new GpuTexture("Light Texture", 16, 16);
    private final GpuTextureView textureView = new GpuTextureView(texture);

    public GpuTextureView getTextureView() { return textureView; }
}
