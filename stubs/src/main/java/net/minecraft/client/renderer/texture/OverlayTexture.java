// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

/** The 16x16 tint texture for hurt flashes; NO_OVERLAY selects no tint. */
public class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private final DynamicTexture texture = new DynamicTexture("Entity Color Overlay", 16, 16, false);

    public GpuTextureView getTextureView() { return texture.getTextureView(); }
}
