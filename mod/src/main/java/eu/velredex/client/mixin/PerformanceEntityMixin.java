/*
 * Culls entities by distance and, for occluded entities whose name is kept, draws only the
 * nameplate. shouldRender rejects entities past the squared radius. extractEntity then marks each
 * render state as name-only or not, asking the entity's renderer through OcclusionRenderer whether
 * the body is hidden. submit reads that flag and calls either the name pass or the full renderer,
 * so the flag must be set by extraction before submission reads it.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.performance.ClientOcclusion;
import eu.velredex.client.performance.OcclusionRenderer;
import eu.velredex.client.performance.OcclusionState;
import eu.velredex.client.performance.Performance;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips entities beyond the configured radius and draws only the name of occluded ones. */
@Mixin(EntityRenderDispatcher.class)
public class PerformanceEntityMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void distance(Entity entity, Frustum frustum, double x, double y, double z, CallbackInfoReturnable<Boolean> ci) {
        // Squared radius compared with the squared distance to the camera coordinates, and 0 or
        // less disables it. For example, 64 blocks stored as 4096 rejects an entity at 65 blocks
        // (4225).
        double limit = Performance.entityDistanceSquared;
        if (limit > 0 && entity.distanceToSqr(x, y, z) > limit) ci.setReturnValue(false);
    }

    /** Flags the render state as name-only when the entity keeps its name but its
     *  body is occluded. */
    @Inject(method = "extractEntity", at = @At("RETURN"))
    private void pixo$preserveName(Entity entity, float partial, CallbackInfoReturnable<EntityRenderState> ci) {
        // Cleared on every extraction, so the flag only reflects this call's checks, and each
        // early return below leaves it false.
        EntityRenderState state = ci.getReturnValue();
        ((OcclusionState) state).pixo$nameOnly(false);
        // The cast goes through Object because the mixin class is not an EntityRenderDispatcher at
        // compile time.
        EntityRenderDispatcher dispatcher = (EntityRenderDispatcher) (Object) this;
        // Name-only mode needs a camera, an entity whose name is kept and one that is eligible for
        // occlusion.
        if (dispatcher.camera == null || !ClientOcclusion.keepName(entity) || !ClientOcclusion.eligible(entity)) return;
        // Entities not registered with ClientOcclusion keep their full render.
        if (!ClientOcclusion.registered(entity)) return;
        // The cast of this renderer to OcclusionRenderer below works because
        // PerformanceVisibilityMixin adds that interface to EntityRenderer.
        EntityRenderer<Entity, ?> renderer = dispatcher.getRenderer(entity);
        // only vanilla renderers take part
        if (!renderer.getClass().getName().startsWith("net.minecraft.")) return;
        ((OcclusionState) state).pixo$nameOnly(
                ((OcclusionRenderer) renderer).pixo$hidden(entity, dispatcher.camera.position(), partial));
    }

    /** Occluded entities submit only their name node; the body pass is skipped. */
    @WrapOperation(method = "submit", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V"))
    private void pixo$modelOrName(EntityRenderer<?, ?> renderer, EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, Operation<Void> original) {
        // Name-only states skip the renderer's own submit, so no model is drawn, while the
        // nameplate still goes out through the exposed name pass.
        if (((OcclusionState) state).pixo$nameOnly()) {
            ((OcclusionRenderer) renderer).pixo$submitName(state, pose, collector, camera);
        } else {
            // original.call keeps any other wrappers of this call in the chain.
            original.call(renderer, state, pose, collector, camera);
        }
    }
}
