// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.vertex;

/** The vertex layouts the mod uses: a position is 3 floats, a texture coordinate 2 floats, a colour 4 bytes. */
public class DefaultVertexFormat {
    public static final VertexFormat EMPTY = new VertexFormat("empty", 0);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 12 + 8);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 12 + 8 + 4);
}
