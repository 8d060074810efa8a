// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Wraps text into lines that fit a width. */
public final class ComponentRenderUtils {
    private ComponentRenderUtils() {}
    public static List<FormattedCharSequence> wrapComponents(FormattedText text, int width, Font font) { return font.split(text, width); }
}
