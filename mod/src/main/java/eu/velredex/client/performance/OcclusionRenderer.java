package eu.velredex.client.performance;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer hooks: whether an entity is hidden from a camera position at a partial tick, and a path
 * that submits only its name.
 */
public interface OcclusionRenderer {
    boolean pixo$hidden(Entity entity, Vec3 camera, float partialTicks);
    void pixo$submitName(EntityRenderState state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera);
}
