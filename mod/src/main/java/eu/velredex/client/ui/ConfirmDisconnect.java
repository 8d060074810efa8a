/*
 * Turns one disconnect button into a two-click action. register stores the button and its screen
 * and disarms. intercept returns true to swallow the first click and relabel the button. It
 * returns false on the second click, or when the feature is off, the button is not the registered
 * one, or the registered screen is no longer current.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One pixel confirmation state for the single disconnect button Minecraft already provides. */
public final class ConfirmDisconnect {
	/**
	 * Weak references, so a closed screen and its button are not kept alive only by this state.
	 */
	private static WeakReference<Button> target = new WeakReference<>(null);
	private static WeakReference<Screen> owner = new WeakReference<>(null);
	private static boolean armed;

	public static void register(Screen screen, Button button) {
		target = new WeakReference<>(button);
		owner = new WeakReference<>(screen);
		armed = false;
	}

	public static boolean intercept(Button button) {
		if (!PixoClient.on("confirm_disconnect") || target.get() != button || owner.get() != Minecraft.getInstance().screen) return false;
		if (armed) {
			armed = false;
			return false;
		}
		armed = true;
		// Masking with 0xffffff drops the alpha byte and keeps a 24-bit RGB text color.
		button.setMessage(Component.literal("Click again to disconnect").withStyle(style -> style.withColor(PixelStyle.color(PixoClient.text("confirm_disconnect", "confirm_color")) & 0xffffff)));
		return true;
	}

	private ConfirmDisconnect() {}
}
