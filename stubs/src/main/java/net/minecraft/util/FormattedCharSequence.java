// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled code points in display order, handed one by one to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** Walks the code points; false if the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codePoint, Style style) { return sink -> sink.accept(0, style, codePoint); }
}
