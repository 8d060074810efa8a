// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** A block of graphics memory, held here in an ordinary byte buffer. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_VERTEX = 32;

    private final String label;
    private final int usage;
    final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, int size) { this(label, usage, ByteBuffer.allocate(size)); }

    public GpuBuffer(Supplier<String> label, int usage, ByteBuffer contents) {
        this.label = label.get(); this.usage = usage;
        data = ByteBuffer.allocate(contents.remaining()).put(contents.duplicate()).flip();
    }

    @Override public void close() { closed = true; }

    /** A window onto the buffer's bytes while it is mapped. */
    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(GpuBuffer buffer) {
            if (buffer.closed) throw new IllegalStateException("Buffer already closed: " + buffer.label);
            data = buffer.data.duplicate();
        }

        public ByteBuffer data() { return data; }

        @Override public void close() { }
    }
}
