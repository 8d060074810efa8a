// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.textures;

/** How a texture is read: its filter and whether coordinates clamp to the edge. */
public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
