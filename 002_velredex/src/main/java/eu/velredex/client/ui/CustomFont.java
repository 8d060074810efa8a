/*
 * Swaps the default font for the velredex font while fancy_gui with custom_font is on and the
 * smooth bitmap texture exists. loaded checks for that texture and records the setting; sync
 * tracks later flips of the setting, dropping TextCache and rescaling chat so text laid out under
 * the old font is redone.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

public final class CustomFont {
    public static final Identifier FILE = Identifier.fromNamespaceAndPath("velredex", "font/pixonixfont.ttf");
    public static final FontDescription FONT = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("velredex", "client"));
    private static boolean previous;

    public static boolean enabled() {
        return PixoClient.on("fancy_gui") && PixoClient.bool("fancy_gui", "custom_font");
    }

    public static FontDescription select(FontDescription original) {
        // previous holds the enabled flag as last seen by loaded or sync, and only the default
        // font is replaced.
        return available && previous && FontDescription.DEFAULT.equals(original) ? FONT : original;
    }

    public static void prepared(boolean installed) {}

    private static final Identifier BITMAP =
            Identifier.fromNamespaceAndPath("velredex", "textures/font/smooth.png");
    private static boolean available;

    public static void loaded() {
        available = Minecraft.getInstance().getResourceManager().getResource(BITMAP).isPresent();
        previous = enabled();
    }

    public static void sync() {
        boolean next = enabled();
        // Work happens only when the setting changes.
        if (next == previous) return;
        previous = next;
        TextCache.clear();
        Minecraft client = Minecraft.getInstance();
        // The chat step is skipped while client.gui is null.
        if (client.gui != null) {
            client.gui.hud.getChat().rescaleChat();
        }
    }

    private CustomFont() {}
}
