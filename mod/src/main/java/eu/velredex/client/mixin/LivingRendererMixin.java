/*
 * Adjusts how LivingEntityRenderer treats the local player in two ways. The player's model
 * submission can be skipped when the freelook camera sits very close, and the player's name tag
 * can be forced visible in third person. Both hooks run at the head of their methods and change
 * behaviour only when all their conditions hold; otherwise the game's code runs unchanged.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.PixoEntityState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public class LivingRendererMixin {
	@Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("HEAD"), cancellable = true)
	private void transition(LivingEntityRenderState state, PoseStack matrices, SubmitNodeCollector orders, CameraRenderState camera, CallbackInfo info) {
		// All conditions must hold: the state is marked as the player's own, no screen is open,
		// freelook is active and the camera is nearer than 0.35, for example at 0.2.
		if (((PixoEntityState) state).pixo$self() && Minecraft.getInstance().screen == null && PixoClient.freelookCamera() && PixoClient.cameraDistance() < .35F) info.cancel();
	}

	@Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z", at = @At("HEAD"), cancellable = true)
	private void name(LivingEntity entity, double distance, CallbackInfoReturnable<Boolean> info) {
		Minecraft mc = Minecraft.getInstance();
		// Setting the return value here skips the game's own name check entirely in this case.
		if (PixoClient.on("nametag") && PixoClient.bool("nametag", "self") && entity == mc.player && !mc.options.getCameraType().isFirstPerson() && !mc.options.hideGui) info.setReturnValue(true);
	}
}
