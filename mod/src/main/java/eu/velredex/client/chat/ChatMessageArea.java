package eu.velredex.client.chat;

import java.util.List;

/** Hit testing and span helpers for chat message rows. */
public final class ChatMessageArea {
    public record Row<T>(T message, ChatGeometry.Rect bounds) {}

    public static boolean contains(ChatGeometry.Rect r, double mx, double my) {
        // Half-open bounds: the right and bottom edges are excluded, so touching rows never both
        // match.
        return mx >= r.x() && mx < r.x() + r.w() && my >= r.y() && my < r.y() + r.h();
    }

    /** Message content area inside the window, keeping a fixed gutter on the right. */
    public static ChatGeometry.Rect content(ChatGeometry.Rect window, double top, double bottom) {
        // For example, a 200-wide window gives a 187-wide area starting 1 px in. Width and height
        // never go below 0.
        return new ChatGeometry.Rect(window.x() + 1, top, Math.max(0, window.w() - 13), Math.max(0, bottom - top));
    }

    public static <T> T at(List<Row<T>> rows, double mx, double my) {
        // Scans from the last row so a later row wins where bounds overlap. Returns null when no
        // row is hit.
        for (int i = rows.size() - 1; i >= 0; i--) if (contains(rows.get(i).bounds, mx, my)) return rows.get(i).message;
        return null;
    }

    public static <T> ChatGeometry.Rect span(List<Row<T>> rows, T message) {
        double left = Double.POSITIVE_INFINITY, top = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;
        // Rows belong to a message by reference, not equals.
        for (Row<T> row : rows) if (row.message == message) {
            var r = row.bounds;
            left = Math.min(left, r.x()); top = Math.min(top, r.y());
            right = Math.max(right, r.x() + r.w()); bottom = Math.max(bottom, r.y() + r.h());
        }
        // Null when no row belongs to the message.
        return Double.isFinite(top) ? new ChatGeometry.Rect(left, top, right - left, bottom - top) : null;
    }

    /** Badge rectangle at the right edge of the span, vertically centred on it. */
    public static ChatGeometry.Rect dots(ChatGeometry.Rect span) {
        double h = Math.min(12, span.h());
        // The badge is 14 wide and starts 16 from the right edge, leaving a 2 px margin.
        return new ChatGeometry.Rect(span.x() + span.w() - 16, span.y() + (span.h() - h) / 2, 14, h);
    }

    private ChatMessageArea() {}
}
