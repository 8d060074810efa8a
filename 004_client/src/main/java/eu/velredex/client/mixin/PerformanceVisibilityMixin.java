/*
 * Gives each EntityRenderer the OcclusionRenderer operations, built on the renderer's own culling
 * box and culling flag, and adds an occlusion test after vanilla shouldRender. Entities that keep
 * their name are never culled here. Instead, the dispatcher mixin checks them through pixo$hidden
 * during extraction, so their name can still be drawn while the model is hidden.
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

@Mixin(EntityRenderer.class)
public abstract class PerformanceVisibilityMixin<T extends Entity, S extends EntityRenderState> implements OcclusionRenderer {
    @Shadow protected abstract AABB getBoundingBoxForCulling(T entity, float partialTick);
    @Shadow protected abstract boolean affectedByCulling(T entity);

    @Override
    public boolean pixo$hidden(Entity entity, Vec3 position, float partialTick) {
        // Entities not affected by culling are never reported hidden. The box is taken for the
        // given partial tick, so it follows the interpolated position.
        return affectedByCulling((T) entity) && ClientOcclusion.hidden(entity, position, getBoundingBoxForCulling((T) entity, partialTick));
    }

    @Shadow protected abstract void submitNameDisplay(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);

    @Override
    public void pixo$submitName(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // The cast is unchecked, so the caller must pass a state of this renderer's type S.
        submitNameDisplay((S) state, pose, collector, camera);
    }

    @Inject(method = "shouldRender", at = @At("RETURN"), cancellable = true)
    private void pixo$occlusion(T entity, Frustum frustum, double camX, double camY, double camZ, float partial, CallbackInfoReturnable<Boolean> callback) {
        // Runs at RETURN, so only entities that vanilla (and the distance check in the dispatcher
        // mixin) already accepted are tested. The camera position is rebuilt from camX, camY and
        // camZ. Entities that keep their name are skipped so they still reach extraction, where
        // the name-only decision is made.
        if (callback.getReturnValueZ() && !ClientOcclusion.keepName(entity) && affectedByCulling(entity) && ClientOcclusion.eligible(entity) && ClientOcclusion.hidden(entity, new Vec3(camX, camY, camZ), getBoundingBoxForCulling(entity, partial))) {
            callback.setReturnValue(false);
        }
    }
}
