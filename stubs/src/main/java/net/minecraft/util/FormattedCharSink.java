// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point at its index in the text; false stops the walk. */
    boolean accept(int position, Style style, int codePoint);
}
