// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Hands block entities to their renderers; remembers where the camera was for this frame. */
public class BlockEntityRenderDispatcher {
    private Vec3 cameraPos;

    /** The render state of a block entity, or null when none is drawn: no block entity has a renderer here. */
    public <E extends BlockEntity, S extends BlockEntityRenderState> S tryExtractRenderState(E blockEntity, float partialTick,
                                                                                            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        return null;
    }
}
