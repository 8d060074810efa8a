package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import net.minecraft.class_11719;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Swaps the default GUI font for the client font while the custom font setting is active. */
public final class CustomFont {
	public static final class_2960 FILE = class_2960.method_60655("velredex", "font/pixonixfont.ttf");
	public static final class_11719 FONT = new class_11719.class_11721(class_2960.method_60655("velredex", "client"));
	/**
	 * Setting state from the last load or sync; select reads this rather than the live setting.
	 */
	private static boolean previous;
	private static final class_2960 BITMAP = class_2960.method_60655("velredex", "textures/font/smooth.png");
	private static boolean available;

	public static boolean enabled() {
		return PixoClient.on("fancy_gui") && PixoClient.bool("fancy_gui", "custom_font");
	}

	/**
	 * Swaps only the default font, and only when the bitmap resource exists and the setting was on
	 * at the last sync.
	 */
	public static class_11719 select(class_11719 original) {
		return available && previous && class_11719.field_61972.equals(original) ? FONT : original;
	}

	public static void prepared(boolean success) {}

	public static void loaded() {
		// Sets previous without clearing caches, unlike sync.
		available = class_310.method_1551().method_1478().method_14486(BITMAP).isPresent();
		previous = enabled();
	}

	public static void sync() {
		boolean next = enabled();
		// Caches are cleared only when the setting actually changes.
		if (next == previous) return;

		previous = next;
		TextCache.clear();
		class_310 client = class_310.method_1551();
		// Chat lines are laid out with the old font, so they need to be rebuilt.
		if (client.field_1705 != null) client.field_1705.method_1743().method_1817();
	}

	private CustomFont() {}
}
