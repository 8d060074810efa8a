// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.textures;

/** How a texture is sampled between texels. */
public enum FilterMode {
    NEAREST, LINEAR
}
