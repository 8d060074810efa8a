/*
 * Lays out a sorted list as a grid split into sections, one per collection name, and computes
 * every header and card offset and the total height once, at creation. Groups are ordered
 * case-insensitively, while items keep their incoming order within each group. hit() maps a point
 * back to the card under it.
 */
package eu.velredex.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public final class LockerSections<T> {
    public static final int HEADER_HEIGHT = 16;

    private final List<T> items;
    private final List<Header> headers;
    private final List<Card<T>> cards;
    private final int height;
    private final int cardHeight;

    public record Header(String name, int y) {}
    public record Card<T>(T item, int column, int y) {}

    private LockerSections(List<T> items, List<Header> headers, List<Card<T>> cards, int height, int cardHeight) {
        this.items = List.copyOf(items);
        this.headers = List.copyOf(headers);
        this.cards = List.copyOf(cards);
        this.height = height;
        this.cardHeight = cardHeight;
    }

    public static <T> LockerSections<T> create(List<T> sorted, Function<T, String> collection,
                                               int columns, int cardHeight, int gap) {
        if (columns < 1 || cardHeight < 1 || gap < 0) throw new IllegalArgumentException("Invalid grid dimensions");
        // With case-insensitive keys, names that differ only in case merge under the first
        // spelling seen; a null name becomes "", and names are stripped.
        TreeMap<String, List<T>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (T item : sorted) {
            String name = collection.apply(item);
            groups.computeIfAbsent(name == null ? "" : name.strip(), key -> new ArrayList<>()).add(item);
        }

        ArrayList<T> items = new ArrayList<>();
        ArrayList<Header> headers = new ArrayList<>();
        ArrayList<Card<T>> cards = new ArrayList<>();
        int y = 0;
        for (Map.Entry<String, List<T>> group : groups.entrySet()) {
            // Sections after the first are separated by twice the gap.
            if (y > 0) y += gap * 2;
            // The unnamed "" group gets no header and, as the smallest key, comes first.
            if (!group.getKey().isEmpty()) {
                headers.add(new Header(group.getKey(), y));
                y += HEADER_HEIGHT + gap;
            }
            List<T> members = group.getValue();
            items.addAll(members);
            for (int i = 0; i < members.size(); i++) {
                cards.add(new Card<>(members.get(i), i % columns, y + (i / columns) * (cardHeight + gap)));
            }
            // Rows are counted by ceiling division, and the trailing gap is removed. For example,
            // 5 items in 2 columns with cardHeight 40 and gap 4 give 3 rows, so 3 * 44 - 4 = 128.
            y += ((members.size() + columns - 1) / columns) * (cardHeight + gap) - gap;
        }
        return new LockerSections<>(items, headers, cards, y, cardHeight);
    }

    public List<T> items() { return items; }
    public List<Header> headers() { return headers; }
    public List<Card<T>> cards() { return cards; }
    public int height() { return height; }

    /**
     * px and py are relative to the grid origin, and cardWidth and gap must match the values used
     * for drawing. Points in gaps or outside every card return null.
     */
    public T hit(double px, double py, int cardWidth, int gap) {
        if (px < 0 || py < 0 || cardWidth < 1) return null;
        for (Card<T> card : cards) {
            if (py >= card.y() && py < card.y() + cardHeight
                    && px >= card.column() * (cardWidth + gap)
                    && px < card.column() * (cardWidth + gap) + cardWidth) return card.item();
        }
        return null;
    }
}
