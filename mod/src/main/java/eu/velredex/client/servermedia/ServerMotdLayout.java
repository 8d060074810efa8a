/*
 * Caches the wrapped lines of a styled text and wraps it again only when the width, font,
 * language, text cache generation or the text itself changes. The class is also the visitor for
 * its own check: update walks the new text with accept, which compares each styled span with the
 * span stored last time. A mismatch or an extra span returns CHANGED, which ends the walk. After a
 * change, update stores the new spans for the next call.
 */
package eu.velredex.client.servermedia;

import eu.velredex.client.ui.TextCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class ServerMotdLayout implements FormattedText.StyledContentConsumer<Boolean> {
    private record Span(Style style, String text) {}

    private final List<Span> spans = new ArrayList<>();
    /**
     * Font and language are compared by identity, so any other instance counts as a change. The -1
     * starting values and the null font make the first call always report a change.
     */
    private Object font;
    private Object language;
    private int width = -1;
    private int position;
    private long generation = -1;
    private List<FormattedCharSequence> lines = List.of();
    private static final Optional<Boolean> CHANGED = Optional.of(true);

    public List<FormattedCharSequence> split(Font current, FormattedText text, int nextWidth) {
        if (update(
                text, nextWidth, current, Language.getInstance(), TextCache.generation()
        )) lines = current.split(text, nextWidth);
        return lines;
    }

    boolean update(
            FormattedText text, int nextWidth, Object nextFont, Object nextLanguage,
            long nextGeneration
    ) {
        // The comparison walk needs position reset, or a second call would begin partway through
        // the stored spans.
        position = 0;
        // Visiting with this consumer compares the text span by span against the cached spans
        boolean changed = width != nextWidth || font != nextFont || language != nextLanguage
                || generation != nextGeneration
                || text.visit(this, Style.EMPTY).isPresent() || position != spans.size();
        if (!changed) return false;
        width = nextWidth;
        font = nextFont;
        language = nextLanguage;
        generation = nextGeneration;
        spans.clear();
        // The second visit records the new spans, paired with the state just stored, for the next
        // comparison.
        text.visit((style, value) -> {
            spans.add(new Span(style, value));
            return Optional.empty();
        }, Style.EMPTY);
        return true;
    }

    @Override
    public Optional<Boolean> accept(Style style, String value) {
        if (position >= spans.size()) return CHANGED;
        Span span = spans.get(position++);
        return span.style().equals(style) && span.text().equals(value) ? Optional.empty() : CHANGED;
    }
}
