package eu.velredex.client.mixin;

import eu.velredex.client.chat.ChatSystem;

import java.util.List;

import net.minecraft.class_12225;
import net.minecraft.class_303;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_338.class)
public abstract class CustomChatMixin {
	@Shadow @Final private List<class_303> field_2061;

	@Inject(method = "method_75804(Lnet/minecraft/class_332;Lnet/minecraft/class_327;IIIZZ)V", at = @At("HEAD"), cancellable = true)
	private void render(class_332 g, class_327 font, int ticks, int x, int y, boolean focused, boolean cursor, CallbackInfo ci) {
		if (ChatSystem.replaces()) {
			ChatSystem.render(g, font, field_2061, ticks, x, y, focused);
			ci.cancel();
		}
	}

	@Inject(method = "method_75803", at = @At("HEAD"), cancellable = true)
	private void noVanillaHitTargets(class_12225 collector, int height, int ticks, boolean focused, CallbackInfo ci) {
		if (ChatSystem.replaces()) ci.cancel();
	}

	@Inject(method = "method_58744", at = @At("TAIL"))
	private void arrived(class_303 message, CallbackInfo ci) {
		ChatSystem.incoming(message);
	}

	@Inject(method = "method_44813", at = @At("TAIL"))
	private void rebuilt(CallbackInfo ci) { ChatSystem.invalidate(); }

	@Inject(method = "method_1808", at = @At("TAIL"))
	private void cleared(boolean history, CallbackInfo ci) { ChatSystem.clear(); }
}
