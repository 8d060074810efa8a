// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.Lightmap;

/** Which textures a GUI element samples: a texture and the lightmap; noTexture() for plain colour. */
public record TextureSetup(GpuTextureView texture, GpuTextureView lightmap) {
    private static final TextureSetup NONE = new TextureSetup(null, null);

    public static TextureSetup noTexture() { return NONE; }

    public static TextureSetup singleTextureWithLightmap(GpuTextureView texture, Lightmap lightmap) {
        return new TextureSetup(texture, lightmap.getTextureView());
    }
}
