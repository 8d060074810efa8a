/*
 * Adds block-occlusion culling to EntityRenderer and exposes two hooks through OcclusionRenderer:
 * a hidden test, and a name-only submit pass that the dispatcher mixin uses for occluded entities
 * whose name is kept. The shouldRender hook only ever turns true into false, after vanilla's own
 * checks have passed, and it uses the renderer's culling bounding box for the occlusion query.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.performance.ClientOcclusion;
import eu.velredex.client.performance.OcclusionRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Block-occlusion culling for entities. */
@Mixin(EntityRenderer.class)
public abstract class PerformanceVisibilityMixin<T extends Entity, S extends EntityRenderState> implements OcclusionRenderer {

    /**
     * Shadows of the renderer's protected methods, so a subclass's override is the one that gets
     * called.
     */
    @Shadow protected abstract AABB getBoundingBoxForCulling(T entity);
    @Shadow protected abstract boolean affectedByCulling(T entity);
    @Shadow protected abstract void submitNameDisplay(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraRenderState);

    @Override
    public boolean pixo$hidden(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.Vec3 camera, float partial) {
        // The unchecked casts to T expect the entity this renderer was chosen for. An entity the
        // renderer reports as not affected by culling is never reported hidden.
        return affectedByCulling((T) entity) && ClientOcclusion.hidden(entity, camera, getBoundingBoxForCulling((T) entity));
    }

    /** The nameplate pass alone, exposed so dispatcher mixins can render names
     *  without rendering bodies. */
    @Override
    public void pixo$submitName(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // The unchecked cast to S expects a state produced by this renderer's own extraction.
        submitNameDisplay((S) state, pose, collector, camera);
    }

    /**
     * Skips entities that are occluded from the camera, unless their name is kept
     * or vanilla never culls them.
     */
    @Inject(method = "shouldRender", at = @At("RETURN"), cancellable = true)
    private void pixo$occlusion(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ, CallbackInfoReturnable<Boolean> ci) {
        // A false from vanilla stays false, so occlusion is only checked for entities that would
        // otherwise be drawn.
        if (!ci.getReturnValueZ()) return;
        // Entities whose name is kept stay visible here, because the dispatcher's name-only path
        // decides how they are drawn.
        if (ClientOcclusion.keepName(entity)
                || !affectedByCulling(entity)                // entities vanilla never culls
                || !ClientOcclusion.eligible(entity)) return;
        // The camera position is rebuilt from the three coordinates on each call.
        if (ClientOcclusion.hidden(entity, new net.minecraft.world.phys.Vec3(cameraX, cameraY, cameraZ), getBoundingBoxForCulling(entity))) {
            ci.setReturnValue(false);
        }
    }
}
