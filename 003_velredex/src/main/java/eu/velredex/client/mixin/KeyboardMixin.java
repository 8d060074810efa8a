/*
 * Intercepts key events at the head of method_1466 and routes them to client features before the
 * game handles them. The order is fixed: social wheel, fullbright and hide-armor toggles, emote
 * wheel, then the general key handler. A feature that consumes a key cancels the event, so later
 * features and the game's own handling never see it.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.Fullbright;
import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.armor.HideArmor;
import eu.velredex.client.emotes.EmoteWheelScreen;
import eu.velredex.client.emotes.Emotes;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.social.SocialWheel;

import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public class KeyboardMixin {
	@Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
	private void key(long window, int action, class_11908 input, CallbackInfo info) {
		int key = input.comp_4795(), scan = input.comp_4796();
		class_310 mc = class_310.method_1551();
		// Events from any window other than the game's own are left to the game.
		if (window != mc.method_22683().method_4490()) return;
		if (SocialWheel.key(key, scan, action)) { info.cancel(); return; }
		if (action == 1) AccountService.reconnectOnInput();
		if (mc.field_1755 == null && action == 1 && PixoKeys.matches("fullbright", key, scan) && Fullbright.toggle()) { info.cancel(); return; }
		if (mc.field_1755 == null && action == 1 && PixoKeys.matches("hide_armor", key, scan) && HideArmor.toggle()) { info.cancel(); return; }
		if (PixoClient.config() != null && PixoKeys.matches("emotes", key, scan)) {
			if (action == 1 && Emotes.open()) {
				info.cancel();
				return;
			}
			// Releasing the emote key while the wheel is open finishes the wheel with true.
			if (action == 0 && mc.field_1755 instanceof EmoteWheelScreen wheel) {
				wheel.finish(true);
				info.cancel();
				return;
			}
		}
		if (action == 1 && key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && mc.field_1755 == null) Emotes.cancel();
		// Computed before keyEvent runs, so it reflects the screen state at the moment the key
		// arrived.
		boolean opening = action == 1 && mc.field_1755 == null && PixoClient.config() != null && PixoKeys.matches("menu", key, scan);
		PixoClient.keyEvent(key, scan, action);
		// && binds tighter than ||, so the F2 check only matters when the menu key is not opening
		// a screen.
		if (opening || key == org.lwjgl.glfw.GLFW.GLFW_KEY_F2 && PixoClient.suppressVanillaScreenshot()) info.cancel();
	}
}
