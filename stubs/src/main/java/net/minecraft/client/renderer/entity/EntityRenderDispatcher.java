// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Picks the renderer for each entity; every entity gets the one plain renderer. */
public class EntityRenderDispatcher {
    public Camera camera;
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>() { };

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<E, ?> getRenderer(E entity) { return (EntityRenderer<E, ?>) (EntityRenderer<?, ?>) plain; }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return getRenderer(entity).shouldRender(entity, frustum, cameraX, cameraY, cameraZ);
    }

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }

    /** Queues an entity's render state at its place relative to the camera. */
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate(x, y, z);
        plain.submit(state, pose, collector, camera);
        pose.popPose();
    }
}
