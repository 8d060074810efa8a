// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;

import com.mojang.blaze3d.font.GlyphInfo;

/** A font where every character is {@link #ADVANCE} pixels wide and a line is {@link #lineHeight} high. */
public class Font {
    static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL }

    /** Text laid out at a position, ready to draw. */
    public record PreparedText(String text, float x, float y, int color, boolean shadow, int backgroundColor) {}

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE; }
    public int width(FormattedText text) { return chars(text).size() * ADVANCE; }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Wraps at spaces (or anywhere when a word is too long) so no line is wider than maxWidth; keeps styles. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<StyledChar> all = chars(text);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int per = Math.max(1, maxWidth / ADVANCE), start = 0;
        while (start < all.size()) {
            int end = start, lastSpace = -1;
            while (end < all.size() && all.get(end).cp != '\n' && end - start < per) { if (all.get(end).cp == ' ') lastSpace = end; end++; }
            int next = end;
            if (end < all.size() && all.get(end).cp == '\n') next = end + 1;
            else if (end < all.size() && lastSpace > start) { end = lastSpace; next = lastSpace + 1; }
            lines.add(sequence(all.subList(start, end)));
            start = next;
        }
        if (lines.isEmpty()) lines.add(sequence(List.of()));
        return lines;
    }

    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow, boolean includeEmpty, int backgroundColor) {
        return new PreparedText(plain(text), x, y, color, shadow, backgroundColor);
    }

    /** Every font gives glyphs of the same fixed advance; none of them draws anything. */
    private GlyphSource getGlyphSource(FontDescription font) {
        return new GlyphSource() {
            @Override public BakedGlyph getGlyph(int codePoint) { return glyph(ADVANCE); }
            @Override public BakedGlyph getRandomGlyph(RandomSource random, int width) { return glyph(width); }
        };
    }
    private static BakedGlyph glyph(float advance) {
        return new BakedGlyph() {
            @Override public GlyphInfo info() { return GlyphInfo.simple(advance); }
            @Override public net.minecraft.client.gui.font.TextRenderable.Styled createGlyph(float x, float y, int color, int shadow, Style style, float bold, float shadowOffset) { return null; }
        };
    }

    private record StyledChar(Style style, int cp) {}
    private static List<StyledChar> chars(FormattedText text) {
        List<StyledChar> out = new ArrayList<>();
        text.visit((style, s) -> { s.codePoints().forEach(cp -> out.add(new StyledChar(style, cp))); return Optional.empty(); }, Style.EMPTY);
        return out;
    }
    private static FormattedCharSequence sequence(List<StyledChar> chars) {
        List<StyledChar> copy = List.copyOf(chars);
        return sink -> { for (int i = 0; i < copy.size(); i++) if (!sink.accept(i, copy.get(i).style, copy.get(i).cp)) return false; return true; };
    }
    /** The characters of a sequence as a plain string. */
    static String plain(FormattedCharSequence text) {
        StringBuilder b = new StringBuilder();
        text.accept((i, style, cp) -> { b.appendCodePoint(cp); return true; });
        return b.toString();
    }
}
