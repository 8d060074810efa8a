// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

/** The colour output of a pipeline: its blending, if any, and which channels it writes (bit mask). */
public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public ColorTargetState(BlendFunction blendFunction) { this(Optional.of(blendFunction), 15); }
}
