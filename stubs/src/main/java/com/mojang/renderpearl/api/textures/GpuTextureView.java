// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
