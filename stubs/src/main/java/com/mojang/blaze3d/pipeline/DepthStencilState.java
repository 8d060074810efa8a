// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

/** The depth test of a pipeline and whether it writes depth. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
