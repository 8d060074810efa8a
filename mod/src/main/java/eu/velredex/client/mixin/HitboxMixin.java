/*
 * Carries a custom hitbox outline through entity rendering in two steps. First, extractEntity
 * builds an outline from the live entity and stores it on the returned render state. Later, submit
 * reads the outline back from that state and queues it for drawing. Both casts rely on the render
 * state implementing PixoEntityState.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.render.CustomHitboxes;
import eu.velredex.client.render.PixoEntityState;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public class HitboxMixin {
	@Inject(method = "extractEntity", at = @At("RETURN"))
	private void extract(Entity entity, float delta, CallbackInfoReturnable<EntityRenderState> info) {
		PixoEntityState state = (PixoEntityState) info.getReturnValue();
		state.pixo$outline(CustomHitboxes.extract(entity));
	}

	@Inject(method = "submit", at = @At("TAIL"))
	private void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack matrices, SubmitNodeCollector queue, CallbackInfo info) {
		// The translation is pushed and popped around the outline so the entity offset does not
		// carry into later use of the same pose stack.
		matrices.pushPose();
		matrices.translate(x, y, z);
		CustomHitboxes.submit(((PixoEntityState) state).pixo$outline(), matrices, queue);
		matrices.popPose();
	}
}
