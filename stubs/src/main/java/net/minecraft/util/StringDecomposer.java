// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Splits text into styled code points, turning the legacy section-sign codes into styles. */
public final class StringDecomposer {
    private StringDecomposer() {}

    /** Walks every run of the text; true if the sink took every code point. */
    public static boolean iterateFormatted(FormattedText text, Style style, FormattedCharSink sink) {
        int[] position = {0};
        return text.visit((runStyle, run) -> iterate(run, runStyle, position, sink) ? Optional.empty() : Optional.of(Boolean.FALSE), style).isEmpty();
    }

    private static boolean iterate(String text, Style base, int[] position, FormattedCharSink sink) {
        Style style = base;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00A7') {
                if (++i >= text.length()) break;
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i));
                if (format != null) style = format(style, base, format);
                continue;
            }
            int codePoint = c;
            if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) codePoint = Character.toCodePoint(c, text.charAt(++i));
            else if (Character.isSurrogate(c)) codePoint = 0xFFFD;
            // Positions here count code points across all runs; Minecraft passes each character's
            // index within its own run.
            if (!sink.accept(position[0]++, style, codePoint)) return false;
        }
        return true;
    }

    /** A colour code also clears the format flags; reset goes back to the run's own style. */
    private static Style format(Style style, Style base, ChatFormatting format) {
        if (format == ChatFormatting.RESET) return base;
        if (format.getColor() != null) style = style.withBold(false).withItalic(false).withUnderlined(false).withStrikethrough(false).withObfuscated(false);
        return style.applyFormat(format);
    }
}
