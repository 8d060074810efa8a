// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Finished vertices ready for upload. */
public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final int vertexCount;
    private final VertexFormat.Mode mode;

    MeshData(ByteBuffer vertexBuffer, int vertexCount, VertexFormat.Mode mode) {
        this.vertexBuffer = vertexBuffer; this.vertexCount = vertexCount; this.mode = mode;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }

    /**
     * Frees nothing here, unlike Minecraft's, which releases its vertex memory.
     */
    @Override public void close() { }
}
