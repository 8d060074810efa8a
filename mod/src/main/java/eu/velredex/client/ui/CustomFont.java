/*
 * Decides for each text element whether to swap the default font for the mod's font. loaded checks
 * that the bitmap resource exists and caches the enabled setting. select swaps only the default
 * font, and only when both flags are true. sync compares the live setting with the cached one, and
 * on a change it clears the text cache and rescales chat so existing text is laid out again.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

/** Selects the pixel font per element without swapping the whole Minecraft font. */
public final class CustomFont {
	public static final Identifier FILE = Identifier.fromNamespaceAndPath("velredex", "font/pixonixfont.ttf");
	public static final FontDescription FONT = new FontDescription.Resource(Identifier.fromNamespaceAndPath("velredex", "client"));
	private static final Identifier BITMAP = Identifier.fromNamespaceAndPath("velredex", "textures/font/smooth.png");
	/**
	 * Both stay false until loaded runs, so select returns the original font before then.
	 */
	private static boolean available, previous;

		public static boolean enabled() {
			return PixoClient.on("fancy_gui") && PixoClient.bool("fancy_gui", "custom_font");
		}

	public static FontDescription select(FontDescription original) {
		// Any font other than the default passes through unchanged.
		return available && previous && FontDescription.DEFAULT.equals(original) ? FONT : original;
	}

	public static void prepared(boolean success) {
	}

	public static void loaded() {
		available = Minecraft.getInstance().getResourceManager().getResource(BITMAP).isPresent();
		previous = enabled();
	}

	/** Applies an option change and rebuilds the text cache and chat layout. */
	public static void sync() {
		boolean next = enabled();
		// With no change it returns early, so calling this after every option change costs little.
		if (next == previous) return;
		previous = next;
		TextCache.clear();
		Minecraft minecraft = Minecraft.getInstance();
		// The chat is only rescaled once the in-game GUI exists.
		if (minecraft.gui != null) minecraft.gui.getChat().rescaleChat();
	}

	private CustomFont() {
	}
}
