/*
 * Caches, for each string, a language-processed character sequence and its pixel width for one
 * font and one language at a time. It keeps at most 1024 strings, in least-recently-used order.
 * Every lookup goes through entry, which clears the whole cache and increments generation when the
 * font or language object differs from the last one; callers can compare generation() to notice
 * this. Entry itself is the sequence handed out, which lets prepare recognise it and reuse up to
 * 16 prepared results per string.
 */
package eu.velredex.client.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2477;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5224;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

public final class TextCache
{
    private static final int LIMIT = 1024;
    /**
     * The true flag gives access order, so get also refreshes an entry; the 1025th distinct string
     * evicts the least recently used one.
     */
    private static final Map<String, Entry> TEXT = new LinkedHashMap<String, Entry>(128, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Entry> eldest)
        {
            return size() > LIMIT;
        }
    };
    private static class_2477 language;
    private static class_327 font;
    private static long generation;

    public static long generation()
    {
        return generation;
    }

    public static void clear()
    {
        TEXT.clear();
        font = null;
        language = null;
        generation++;
    }

    private static Entry entry(final class_327 current, final String source)
    {
        final class_2477 next = class_2477.method_10517();
        // The objects are compared by identity, so any new font or language instance drops all
        // cached entries along with their prepared and trimmed results.
        if (font != current || language != next)
        {
            clear();
            font = current;
            language = next;
        }
        Entry entry = TEXT.get(source);
        if (entry == null)
        {
            entry = new Entry(source, current, next);
            TEXT.put(source, entry);
        }
        return entry;
    }

    public static class_5481 sequence(final class_327 font, final String text)
    {
        return entry(font, text);
    }

    public static int width(final class_327 font, final String text)
    {
        return entry(font, text).width;
    }

    public static String trim(final class_327 font, final String text, final int width)
    {
        final Entry entry = entry(font, text);
        if (entry.width <= width) return text;
        // Only the last trim width is kept: asking for 100, then 80, then 100 again calls
        // method_27523 three times.
        if (entry.trimWidth != width)
        {
            entry.trim = font.method_27523(text, width);
            entry.trimWidth = width;
        }
        return entry.trim;
    }

    public static void draw(final class_332 graphics, final class_327 font, final String text, final int x, final int y, final int color, final boolean shadow)
    {
        graphics.method_51430(font, sequence(font, text), x, y, color, shadow);
    }

    public static class_327.class_11465 prepare(final class_327 font, final class_5481 text, final float x, final float y, final int color, final boolean shadow, final boolean empty, final int background)
    {
        // Results are reused only for cached, non-dynamic entries with empty false and no
        // background colour; every other case is prepared fresh on each call.
        if (!(text instanceof Entry entry) || entry.dynamic || empty || background != 0) return font.method_71795(text, x, y, color, shadow, empty, background);
        // Matches on exact float x and y, so text drawn at a moving position fills new slots every
        // frame.
        for (final Prepared value : entry.prepared) if (value != null && value.x == x && value.y == y && value.color == color && value.shadow == shadow) return value.value;
        final class_327.class_11465 result = font.method_71795(text, x, y, color, shadow, empty, background);
        // The sixteen slots work as a ring: the 17th new result overwrites slot 0, and & 15 keeps
        // the index in range even after slot overflows.
        entry.prepared[entry.slot++ & 15] = new Prepared(x, y, color, shadow, result);
        return result;
    }

    private record Prepared(float x, float y, int color, boolean shadow, class_327.class_11465 value) { }

    private static final class Entry implements class_5481
    {
        final class_5481 visual;
        final int width;
        /**
         * True when any character's style returns true from method_10987; such entries never use
         * the prepared cache.
         */
        final boolean dynamic;
        final Prepared[] prepared = new Prepared[16];
        int slot;
        int trimWidth = -1;
        String trim;

        Entry(final String source, final class_327 font, final class_2477 language)
        {
            visual = language.method_30934(class_5348.method_29430(source));
            // The width is measured on the raw source string, not on visual.
            width = font.method_1727(source);
            // A one-element array, because the lambda cannot assign a local variable.
            final boolean[] found = {false};
            visual.accept((index, style, codePoint) -> {
                if (style.method_10987()) found[0] = true;
                return true;
            });
            dynamic = found[0];
        }

        @Override
        public boolean accept(final class_5224 sink)
        {
            return visual.accept(sink);
        }
    }

    private TextCache()
    {
    }
}
