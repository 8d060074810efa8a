/*
 * Tracks nesting of InventoryScreen.extractRenderState calls by raising
 * CustomHitboxes.portraitDepth on entry and lowering it on return. While the counter is above
 * zero, a render state is being extracted for this screen.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.render.CustomHitboxes;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryScreen.class)
public class InventoryPortraitMixin {
	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private static void begin(LivingEntity entity, CallbackInfoReturnable<EntityRenderState> info) {
		CustomHitboxes.portraitDepth++;
	}

	@Inject(method = "extractRenderState", at = @At("RETURN"))
	private static void end(LivingEntity entity, CallbackInfoReturnable<EntityRenderState> info) {
		// The decrement is clamped so the counter never drops below zero.
		CustomHitboxes.portraitDepth = Math.max(0, CustomHitboxes.portraitDepth - 1);
	}
}
