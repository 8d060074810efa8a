// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.shaders;

/** How a uniform reaches a shader. */
public enum UniformType {
    /**
     * Minecraft also has TEXEL_BUFFER, absent from this stub.
     */
    UNIFORM_BUFFER
}
