package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.CustomHitboxes;

import net.minecraft.class_12155;
import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_12155.class)
public class DebugHitboxMixin {
	@Unique private float pixo$opacity = 1f;

	@Inject(method = "method_75432", at = @At("HEAD"), cancellable = true)
	private void self(class_1297 entity, float tick, boolean server, CallbackInfo ci) {
		pixo$opacity = entity == class_310.method_1551().field_1724 ? PixoClient.freelookDetailsOpacity() : 1f;
		if (CustomHitboxes.suppressSelfDebug(entity)) ci.cancel();
	}

	@Unique private int pixo$fade(int color) {
		return (color & 0x00FFFFFF) | (Math.round((color >>> 24) * pixo$opacity) << 24);
	}

	@ModifyArg(method = "method_75432", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12179;method_75535(I)Lnet/minecraft/class_12179;"), index = 0)
	private int outline(int color) { return pixo$fade(color); }

	@ModifyArg(method = "method_75432", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12180;method_75544(Lnet/minecraft/class_243;IF)Lnet/minecraft/class_12178;"), index = 1)
	private int point(int color) { return pixo$fade(color); }

	@ModifyArg(method = "method_75432", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12180;method_75555(Lnet/minecraft/class_243;Lnet/minecraft/class_243;I)Lnet/minecraft/class_12178;"), index = 2)
	private int arrow(int color) { return pixo$fade(color); }
}
