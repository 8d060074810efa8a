// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.vertex;

/** Collects vertices into a byte buffer; each vertex takes the format's size, positions are written, the rest is left blank. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes; this.mode = mode; this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        int at = vertices++ * format.getVertexSize();
        if (format.getVertexSize() >= 12) bytes.buffer.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(bytes.buffer.slice(0, vertices * format.getVertexSize()), vertices, mode);
    }
}
