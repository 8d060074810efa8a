// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.vertex;

/** A vertex layout, known here by its name and its size in bytes. */
public class VertexFormat {
    private final String name;
    private final int vertexSize;

    VertexFormat(String name, int vertexSize) { this.name = name; this.vertexSize = vertexSize; }

    public int getVertexSize() { return vertexSize; }

    @Override public String toString() { return name; }

    /** How vertices are joined into primitives. */
    public enum Mode { TRIANGLES, QUADS }

    /** The width of index values. */
    public enum IndexType { INT }
}
