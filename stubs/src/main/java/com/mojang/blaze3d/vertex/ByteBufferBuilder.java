// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Memory that a buffer builder writes vertices into. */
public class ByteBufferBuilder implements AutoCloseable {
    final ByteBuffer buffer;
    private boolean closed;

    /**
     * Heap memory here; Minecraft's uses native memory, freed on close.
     */
    private ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocate(capacity); }

    public static ByteBufferBuilder exactlySized(int capacity) { return new ByteBufferBuilder(capacity); }

    @Override public void close() { closed = true; }
}
