package eu.velredex.client.mixin;

import eu.velredex.client.render.CustomHitboxes;

import net.minecraft.class_10017;
import net.minecraft.class_1309;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_490.class)
public class InventoryPortraitMixin {
	@Inject(method = "method_48472", at = @At("HEAD"))
	private static void begin(class_1309 entity, CallbackInfoReturnable<class_10017> info) {
		CustomHitboxes.portraitDepth++;
	}

	@Inject(method = "method_48472", at = @At("RETURN"))
	private static void end(class_1309 entity, CallbackInfoReturnable<class_10017> info) {
		CustomHitboxes.portraitDepth = Math.max(0, CustomHitboxes.portraitDepth - 1);
	}
}
