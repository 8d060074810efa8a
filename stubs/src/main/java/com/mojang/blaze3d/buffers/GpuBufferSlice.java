// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.buffers;

/** A range of a buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
