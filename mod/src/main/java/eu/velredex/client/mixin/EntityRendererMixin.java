package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.PixoEntityState;
import eu.velredex.client.render.SubtitleRenderer;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.TntRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public class EntityRendererMixin {
	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void localPlayer(Entity entity, EntityRenderState state, float tick, CallbackInfo ci) {
		((PixoEntityState) state).pixo$self(entity == Minecraft.getInstance().player);
	}

	@ModifyReturnValue(method = "getShadowStrength", at = @At("RETURN"))
	private float freelookShadow(float strength, EntityRenderState state) {
		return ((PixoEntityState) state).pixo$self() ? strength * PixoClient.freelookDetailsOpacity() : strength;
	}

	@Inject(method = "submit", at = @At("TAIL"))
	private void tnt(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
		SubtitleRenderer.draw(state, pose, collector, camera);
		Minecraft mc = Minecraft.getInstance();
		// Skips the label when the debug-hide check is true, the state is not TNT, the feature is
		// off, the HUD is hidden, or the squared camera distance exceeds the squared distance
		// setting.
		if (PixoClient.hideHudForDebug() || !(state instanceof TntRenderState tnt) || (!PixoClient.on("tnt") || mc.gui.hud.isHidden() || state.distanceToCameraSq > Math.pow(PixoClient.number("tnt", "distance"), 2D))) return;

		// Ticks become seconds at 20 per second, clamped at zero, so 30 ticks shows "1.5s".
		// Locale.ROOT keeps the dot as the decimal separator.
		MutableComponent label = Component.literal(String.format(java.util.Locale.ROOT, "%.1fs", Math.max(0D, tnt.fuseRemainingInTicks / 20D)));
		pose.pushPose();
		// Placed half a block above the bounding box and turned to face the camera. The negative Y
		// scale keeps the text upright.
		pose.translate(0D, state.boundingBoxHeight + 0.5D, 0D);
		pose.mulPose(camera.orientation);
		pose.scale(0.025F, -0.025F, 0.025F);
		// Centered by half the text width. The text is red at 20 ticks (one second) or less and
		// yellow above that.
		collector.submitText(pose, -mc.font.width(label) / 2F, 0F, label.getVisualOrderText(), false, Font.DisplayMode.NORMAL, 0xF000F0, tnt.fuseRemainingInTicks <= 20F ? 0xFFFF6666 : 0xFFFDE00A, 0xB00B0710, 0);
		pose.popPose();
	}
}
