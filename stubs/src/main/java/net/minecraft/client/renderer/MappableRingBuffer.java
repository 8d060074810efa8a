// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.function.Supplier;

/** A few buffers of one size used in turn, so one can be written while the others are in use. */
public class MappableRingBuffer implements AutoCloseable {
    private final GpuBuffer[] buffers = new GpuBuffer[3];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < buffers.length; i++) buffers[i] = new GpuBuffer(label, usage, size);
    }

    public GpuBuffer currentBuffer() { return buffers[current]; }

    public void rotate() { current = (current + 1) % buffers.length; }

    @Override public void close() { for (GpuBuffer buffer : buffers) buffer.close(); }
}
