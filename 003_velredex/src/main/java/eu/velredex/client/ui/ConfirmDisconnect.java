/*
 * Guards a single registered button behind a two-click confirmation. The button and its screen are
 * held weakly alongside an `armed` flag. A first intercepted click arms the guard and relabels the
 * button, and the next one disarms it and lets the click through.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import java.lang.ref.WeakReference;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Requires a second click to leave a session to the main menu. */
public final class ConfirmDisconnect {
	private static WeakReference<class_4185> target = new WeakReference<>(null);
	private static WeakReference<class_437> owner = new WeakReference<>(null);
	/**
	 * Cleared by `register` and by the second click; it stays set across other buttons or screens.
	 */
	private static boolean armed;

	public static void register(class_437 screen, class_4185 button) {
		target = new WeakReference<>(button);
		owner = new WeakReference<>(screen);
		armed = false;
	}

	public static boolean intercept(class_4185 button) {
		// Returns false, without touching `armed`, when the feature is off, for any other button,
		// or when the registered owner is not the screen currently in `field_1755`.
		if (!PixoClient.on("confirm_disconnect") || target.get() != button || owner.get() != class_310.method_1551().field_1755) return false;

		if (armed) {
			armed = false;
			return false;
		}

		armed = true;
		// Masking to the low 24 bits drops any alpha byte from the configured color.
		button.method_25355(class_2561.method_43470("Click again to disconnect").method_27694(style -> style.method_36139(PixelStyle.color(PixoClient.text("confirm_disconnect", "confirm_color")) & 0xffffff)));
		return true;
	}

	private ConfirmDisconnect() {}
}
