// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

/** The selected language. Text runs left to right; legacy formatting codes become styles. */
public final class Language {
    private static final Language INSTANCE = new Language();

    private Language() {}

    public static Language getInstance() { return INSTANCE; }

    public FormattedCharSequence getVisualOrder(FormattedText text) { return sink -> StringDecomposer.iterateFormatted(text, Style.EMPTY, sink); }
}
