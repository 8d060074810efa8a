// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The outlined block: where it is, its shape, and whether it is drawn in the translucent pass. */
public record BlockOutlineRenderState(BlockPos pos, boolean isTranslucent, VoxelShape shape) {
}
