/*
 * Adjusts showHitboxes of EntityHitboxDebugRenderer. For the local player, the colors passed to
 * stroke, point and arrow are faded by PixoClient.freelookDetailsOpacity. The whole call is
 * skipped when CustomHitboxes.suppressSelfDebug returns true. The head hook stores the opacity in
 * pixo$opacity, and the ModifyArg handlers read it later in the same call. For that reason, every
 * other entity resets it to 1.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.CustomHitboxes;

import net.minecraft.client.renderer.debug.EntityHitboxDebugRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityHitboxDebugRenderer.class)
public class DebugHitboxMixin {
	/**
	 * An opacity of 1 leaves colors unchanged.
	 */
	@Unique private float pixo$opacity = 1f;

	@Inject(method = "showHitboxes", at = @At("HEAD"), cancellable = true)
	private void self(Entity entity, float tick, boolean server, CallbackInfo ci) {
		pixo$opacity = entity == Minecraft.getInstance().player ? PixoClient.freelookDetailsOpacity() : 1f;
		if (CustomHitboxes.suppressSelfDebug(entity)) ci.cancel();
	}

	@Unique private int pixo$fade(int color) {
		// Keeps the RGB bits and scales the alpha byte: 0x80FF0000 at 0.5 gives round(128 * 0.5) =
		// 64, so 0x40FF0000.
		return (color & 0x00FFFFFF) | (Math.round((color >>> 24) * pixo$opacity) << 24);
	}

	/**
	 * The color is argument 0 of stroke, argument 1 of point and argument 2 of arrow, which is why
	 * the three index values differ.
	 */
	@ModifyArg(method = "showHitboxes", at = @At(value = "INVOKE", target = "Lnet/minecraft/gizmos/GizmoStyle;stroke(I)Lnet/minecraft/gizmos/GizmoStyle;"), index = 0)
	private int outline(int color) { return pixo$fade(color); }

	@ModifyArg(method = "showHitboxes", at = @At(value = "INVOKE", target = "Lnet/minecraft/gizmos/Gizmos;point(Lnet/minecraft/world/phys/Vec3;IF)Lnet/minecraft/gizmos/GizmoProperties;"), index = 1)
	private int point(int color) { return pixo$fade(color); }

	@ModifyArg(method = "showHitboxes", at = @At(value = "INVOKE", target = "Lnet/minecraft/gizmos/Gizmos;arrow(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;I)Lnet/minecraft/gizmos/GizmoProperties;"), index = 2)
	private int arrow(int color) { return pixo$fade(color); }
}
