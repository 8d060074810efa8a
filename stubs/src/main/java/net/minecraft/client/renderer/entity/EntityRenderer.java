// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Draws one kind of entity from its render state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected AABB getBoundingBoxForCulling(T entity) { return entity.getBoundingBox(); }

    protected boolean affectedByCulling(T entity) { return true; }

    /** Queues the entity's name tag, if it has one. */
    protected void submitNameDisplay(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag == null) return;
        collector.submitText(pose, 0, 0, state.nameTag.getVisualOrderText(), false, Font.DisplayMode.NORMAL, state.lightCoords, -1, 0, state.outlineColor);
    }
}
