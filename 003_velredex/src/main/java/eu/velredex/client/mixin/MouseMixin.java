/*
 * Intercepts mouse input in class_312: each button event is offered in turn to a chain of client
 * handlers, and the first one that claims it cancels the vanilla handling. Earlier handlers take
 * priority: ScreenHistory and SocialWheel first, then the HUD widgets at the GUI-scaled cursor,
 * then the fullbright, hide-armor and emote bindings, then PixoClient.mouseMenu. PixoClient.click
 * finally receives main-window events that nothing claimed earlier. Scroll events go to
 * PixoClient.scroll, and the cinematic flag and look turning inside method_1606 are redirected.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.Fullbright;
import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.armor.HideArmor;
import eu.velredex.client.emotes.EmoteWheelScreen;
import eu.velredex.client.emotes.Emotes;
import eu.velredex.client.media.SpotifyHud;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.social.SocialWheel;
import eu.velredex.client.ui.CallNotifications;
import eu.velredex.client.ui.InboxNotifications;
import eu.velredex.client.ui.ScreenHistory;

import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_315;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseMixin {
	/**
	 * Cinematic smoothing applies when the vanilla option is on, or while PixoClient.zoom is set
	 * and the zoom module's cinematic setting is true; && binds tighter than ||.
	 */
	@Redirect(method = "method_1606", at = @At(value = "FIELD", target = "Lnet/minecraft/class_315;field_1914:Z"))
	private boolean cinematic(class_315 options) { return options.field_1914 || PixoClient.zoom && PixoClient.bool("zoom", "cinematic"); }

	@Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
	private void click(long window, class_11910 input, int action, CallbackInfo ci) {
		int button = input.comp_4801();
		class_310 client = class_310.method_1551();
		// Events whose window handle differs from that of method_22683 are returned early and
		// reach vanilla untouched.
		if (window != client.method_22683().method_4490()) return;
		if (ScreenHistory.mouse(button, action) || SocialWheel.mouse(button, action)) {
			ci.cancel();
			return;
		}
		// Cursor position is converted from window pixels to GUI-scaled coordinates
		if (SpotifyHud.mouse(client.field_1729.method_1603() * client.method_22683().method_4486() / client.method_22683().method_4480(), client.field_1729.method_1604() * client.method_22683().method_4502() / client.method_22683().method_4507(), button, action)) { ci.cancel(); return; }
		// The same scaling is recomputed for each widget; for example, x 600 times a scaled width
		// of 960 over a width of 1920 gives 300.
		if (CallNotifications.click(client.field_1729.method_1603() * client.method_22683().method_4486() / client.method_22683().method_4480(),
			client.field_1729.method_1604() * client.method_22683().method_4502() / client.method_22683().method_4507(), button, action)) { ci.cancel(); return; }
		if (InboxNotifications.click(client.field_1729.method_1603() * client.method_22683().method_4486() / client.method_22683().method_4480(),
			client.field_1729.method_1604() * client.method_22683().method_4502() / client.method_22683().method_4507(), button, action)) { ci.cancel(); return; }
		// Every press (action 1) that gets this far asks AccountService to reconnect, whether or
		// not a later handler consumes it.
		if (action == 1) AccountService.reconnectOnInput();
		// The fullbright and hide-armor bindings act only on a press with no screen open, and the
		// event is consumed only when the toggle returns true; otherwise handling continues down
		// the chain.
		if (client.field_1755 == null && action == 1 && PixoKeys.mouse("fullbright", button) && Fullbright.toggle()) { ci.cancel(); return; }
		if (client.field_1755 == null && action == 1 && PixoKeys.mouse("hide_armor", button) && HideArmor.toggle()) { ci.cancel(); return; }
		// Requires a loaded config. A press opens the emotes, and a release (action 0) while the
		// emote wheel is open finishes it with true.
		if (PixoClient.config() != null && PixoKeys.mouse("emotes", button)) {
			if (action == 1 && Emotes.open()) { ci.cancel(); return; }
			if (action == 0 && client.field_1755 instanceof EmoteWheelScreen wheel) { wheel.finish(true); ci.cancel(); return; }
		}
		// A left or right press in game that nobody claimed cancels the current emote, but the
		// event is still passed on.
		if (client.field_1755 == null && action == 1 && (button == 0 || button == 1)) Emotes.cancel();
		if (PixoClient.mouseMenu(button, action)) {
		    ci.cancel();
		    return;
		}
		PixoClient.click(button, action);
	}

	/**
	 * Only the vertical delta is forwarded, and the window is not checked, unlike for clicks; a
	 * true result swallows the scroll.
	 */
	@Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
	private void scroll(long window, double dx, double dy, CallbackInfo ci) { if (PixoClient.scroll(dy)) ci.cancel(); }

	@Redirect(method = "method_1606", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5872(DD)V"))
	private void turn(class_746 player, double dx, double dy) {
		// When PixoClient.turn does not take the rotation over, vanilla turning runs with both
		// deltas multiplied by PixoClient.sensitivity(), so a factor of 0.5 halves the look speed.
		if (!PixoClient.turn(player, dx, dy)) player.method_5872(dx * PixoClient.sensitivity(), dy * PixoClient.sensitivity());
	}
}
