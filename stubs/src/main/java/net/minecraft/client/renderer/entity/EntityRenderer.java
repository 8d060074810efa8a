// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Draws one kind of entity from its render state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Whether the entity is drawn this frame: in view, unless culling does not apply to it. */
    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return !affectedByCulling(entity) || frustum.isVisible(getBoundingBoxForCulling(entity));
    }

    @SuppressWarnings("unchecked")
    public S createRenderState() { return (S) new EntityRenderState(); }

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Copies what a frame draws of the entity into its render state. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX(); state.y = entity.getY(); state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth(); state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
    }

    protected float getShadowStrength(S state) { return 1.0F; }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) { return entity.hasCustomName(); }

    /** Queues the entity for drawing: here, its name tag. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        submitNameDisplay(state, pose, collector, camera);
    }

    protected AABB getBoundingBoxForCulling(T entity) { return entity.getBoundingBox(); }

    protected boolean affectedByCulling(T entity) { return true; }

    /** Queues the entity's name tag, if it has one. */
    protected void submitNameDisplay(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag == null) return;
        collector.submitText(pose, 0, 0, state.nameTag.getVisualOrderText(), false, Font.DisplayMode.NORMAL, state.lightCoords, -1, 0, state.outlineColor);
    }
}
