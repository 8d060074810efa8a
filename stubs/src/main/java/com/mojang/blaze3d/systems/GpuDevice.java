// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** The graphics device: makes buffers and command encoders. Nothing reaches a real GPU. */
public class GpuDevice {
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer contents) { return new GpuBuffer(label, usage, contents); }
}
