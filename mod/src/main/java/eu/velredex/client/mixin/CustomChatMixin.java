/*
 * Lets ChatSystem take over chat drawing while ChatSystem.replaces() is true, and keeps it
 * informed of message changes regardless. While replacing, extractRenderState is handed to
 * ChatSystem.render with the shadowed allMessages list. captureClickableText is also skipped, so
 * no built-in click targets are collected for text the component does not draw. New messages,
 * rescaling and clearing are forwarded as incoming, invalidate and clear.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.chat.ChatSystem;

import java.util.List;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class CustomChatMixin {
	@Shadow @Final private List<GuiMessage> allMessages;

	@Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIIZZ)V", at = @At("HEAD"), cancellable = true)
	private void render(GuiGraphicsExtractor g, Font font, int ticks, int x, int y, boolean focused, boolean cursor, CallbackInfo ci) {
		// replaces() is checked on every call, so toggling it takes effect without re-creating the
		// component.
		if (ChatSystem.replaces()) {
			ChatSystem.render(g, font, allMessages, ticks, x, y, focused);
			ci.cancel();
		}
	}

	@Inject(method = "captureClickableText", at = @At("HEAD"), cancellable = true)
	private void noVanillaHitTargets(ActiveTextCollector collector, int height, int ticks, boolean focused, CallbackInfo ci) {
		if (ChatSystem.replaces()) ci.cancel();
	}

	@Inject(method = "addMessageToQueue", at = @At("TAIL"))
	private void arrived(GuiMessage message, CallbackInfo ci) {
		ChatSystem.incoming(message);
	}

	@Inject(method = "rescaleChat", at = @At("TAIL"))
	private void rebuilt(CallbackInfo ci) { ChatSystem.invalidate(); }

	/**
	 * The history flag is ignored; ChatSystem.clear runs for either value.
	 */
	@Inject(method = "clearMessages", at = @At("TAIL"))
	private void cleared(boolean history, CallbackInfo ci) { ChatSystem.clear(); }
}
