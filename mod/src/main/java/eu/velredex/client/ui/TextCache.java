/*
 * Keeps one entry per string, holding its visual-order sequence, its width, its last truncation
 * and up to 16 prepared renderings, in a least-recently-used map capped at 1024 entries. Every
 * lookup goes through entry, which wipes the whole cache when the font or language instance
 * differs from the one the entries were built with. Entries are themselves FormattedCharSequence
 * objects, which lets prepare recognise cached text and reuse earlier preparations.
 */
package eu.velredex.client.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

/** Caches text layout and truncation for repeated labels. */
public final class TextCache {
    private static final int LIMIT = 1024;
    /**
     * Access-ordered LinkedHashMap: get moves an entry to the end, and removeEldestEntry drops the
     * least recently used entry once a put takes the size past 1024.
     */
    private static final Map<String, Entry> TEXT = new LinkedHashMap<>(128, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, TextCache.Entry> eldest) { return size() > LIMIT; }
    };
    private static Language language;
    private static Font font;
    /**
     * Incremented by each clear, so holders of derived data can compare values to notice that the
     * cache was reset.
     */
    private static long generation;

    public static long generation() { return generation; }

    public static void clear() {
        TEXT.clear();
        font = null;
        language = null;
        generation++;
    }

    private static Entry entry(Font current, String text) {
        Language nextLanguage = Language.getInstance();
        // Font and language are compared by identity. clear nulls both fields, so they are
        // reassigned right after it.
        if (font != current || language != nextLanguage) { clear(); font = current; language = nextLanguage; }
        Entry result = TEXT.get(text);
        if (result == null) TEXT.put(text, result = new Entry(text, current, nextLanguage));
        return result;
    }

    /** Returns the visually ordered form that Minecraft itself would derive from the string. */
    public static FormattedCharSequence sequence(Font font, String text) { return entry(font, text); }
    public static int width(Font font, String text) { return entry(font, text).width; }
    public static String trim(Font font, String text, int maxWidth) {
        Entry entry = entry(font, text);
        // Text that already fits is returned as is, without touching the memo.
        if (entry.width <= maxWidth) return text;
        // The memo holds one width per entry, so asking for 100, then 80, then 100 recomputes each
        // time.
        if (entry.trimWidth != maxWidth) {
            entry.trim = font.plainSubstrByWidth(text, maxWidth);
            entry.trimWidth = maxWidth;
        }
        return entry.trim;
    }

    /** Draws the internally cached visual sequence with Minecraft's normal styling and font. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int color, boolean shadow) {
        graphics.text(font, sequence(font, text), x, y, color, shadow);
    }

    /**
     * Reuses prepared text for cached entries without obfuscated glyphs.
     * Obfuscated text falls back to Minecraft's normal preparation.
     */
    public static Font.PreparedText prepare(Font font, FormattedCharSequence text, float x, float y,
            int color, boolean shadow, boolean empty, int backgroundColor) {
        if (!(text instanceof Entry entry) || entry.dynamic || empty || backgroundColor != 0) {
            return font.prepareText(text, x, y, color, shadow, empty, backgroundColor);
        }
        for (Prepared prepared : entry.prepared) {
            // Position is matched with exact float equality, so the same label drawn at a new spot
            // is prepared again.
            if (prepared != null && prepared.x == x && prepared.y == y
                    && prepared.color == color && prepared.shadow == shadow)
                return prepared.value;
        }
        var prepared = font.prepareText(text, x, y, color, shadow, empty, backgroundColor);
        // A ring of 16 slots, so the 17th distinct preparation overwrites the oldest. The & 15
        // mask keeps the index in range even after slot wraps negative.
        entry.prepared[entry.slot++ & 15] = new Prepared(x, y, color, shadow, prepared);
        return prepared;
    }

    private record Prepared(float x, float y, int color, boolean shadow, Font.PreparedText value) {}

    private static final class Entry implements FormattedCharSequence {
        final FormattedCharSequence visual;
        final int width;
        final boolean dynamic;
        final Prepared[] prepared = new Prepared[16];
        int slot, trimWidth = -1;
        String trim;

        Entry(String text, Font font, Language language) {
            visual = language.getVisualOrder(FormattedText.of(text));
            // Width is measured from the plain string, independent of the visual reordering.
            width = font.width(text);
            boolean[] changes = {false};
            visual.accept((position, style, codePoint) -> {
                if (style.isObfuscated()) changes[0] = true;
                return true;
            });
            dynamic = changes[0];
        }
        @Override public boolean accept(FormattedCharSink sink) { return visual.accept(sink); }
    }

    private TextCache() {}
}
