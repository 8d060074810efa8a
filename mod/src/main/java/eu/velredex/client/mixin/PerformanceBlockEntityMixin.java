/*
 * Drops block entities from render-state extraction when they are farther from the camera than the
 * configured squared distance, or when ClientOcclusion reports them hidden. Setting null at the
 * head returns it at once, so the dispatcher gets no render state for that block entity.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.ClientOcclusion;
import eu.velredex.client.performance.Performance;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips block-entity extraction beyond the configured radius or when occluded. */
@Mixin(BlockEntityRenderDispatcher.class)
public class PerformanceBlockEntityMixin {

    @Shadow private Vec3 cameraPos;

    @Inject(method = "tryExtractRenderState", at = @At("HEAD"), cancellable = true)
    private void distance(BlockEntity block, float partial, ModelFeatureRenderer.CrumblingOverlay overlay, CallbackInfoReturnable<BlockEntityRenderState> ci) {
        // The limit is squared so it compares directly with distToCenterSqr without a square root,
        // and 0 or less turns the radius check off. For example, a 48-block radius stored as 2304
        // drops a block entity 50 blocks away (2500).
        double limit = Performance.blockEntityDistanceSquared;
        if (limit > 0 && cameraPos != null && block.getBlockPos().distToCenterSqr(cameraPos) > limit) {
            ci.setReturnValue(null);
        } else if (ClientOcclusion.hidden(block, cameraPos)) {
            ci.setReturnValue(null);
        }
    }
}
