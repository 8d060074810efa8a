/*
 * Converts chat windows between stored screen fractions and pixel rectangles, and computes the hit
 * testing, snapping and resizing applied while a window is dragged. bounds turns a
 * ChatLayout.Window into a Rect and store writes a Rect back, so the pair round-trips apart from
 * rounding and the minimum sizes; upgrade rewrites older layouts once beforehand. Rect.edge and
 * bodyEdge find the resize handle under the pointer, resize applies a drag to that handle, and the
 * snap overloads pull a moved rect onto screen, neighbour and input-box guides. The class holds no
 * mutable state.
 */
package eu.velredex.client.chat;

import java.util.ArrayList;
import java.util.List;

/** Interaction geometry shared by window movement, snapping, and resizing. */
public final class ChatGeometry {
    public static final int HEADER_HEIGHT = 12;
    public static final int CONTROL_WIDTH = 12;
    /**
     * EDGE_REACH is the pixel band for a plain side, CORNER_REACH the wider band that applies
     * where two sides meet.
     */
    public static final int EDGE_REACH = 3;
    public static final int CORNER_REACH = 5;

    private ChatGeometry() {}

    /**
     * Pixel rectangle; contains counts points on all four borders as inside.
     */
    public record Rect(double x, double y, double w, double h) {
        public boolean contains(double px, double py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }

        /** Edge flags under the point: 0x1 left, 0x2 right, 0x4 top, 0x8 bottom, 0 for none. */
        public int edge(double px, double py) {
            // Anything further than CORNER_REACH outside the rect misses every handle.
            if (px < x - CORNER_REACH || px > x + w + CORNER_REACH
                    || py < y - CORNER_REACH || py > y + h + CORNER_REACH) {
                return 0;
            }
            // Left wins over right and top over bottom when a rect is narrower than twice the
            // reach.
            int horizontal = Math.abs(px - x) <= CORNER_REACH ? 0x1
                    : Math.abs(px - x - w) <= CORNER_REACH ? 0x2 : 0;
            int vertical = Math.abs(py - y) <= CORNER_REACH ? 0x4
                    : Math.abs(py - y - h) <= CORNER_REACH ? 0x8 : 0;
            if (horizontal != 0 && vertical != 0) return horizontal | vertical;
            // Rect (0,0,100,50): point (2,25) gives 0x1, but (4,25) gives 0 because 4 is inside
            // the corner band yet outside EDGE_REACH.
            if (py >= y && py <= y + h
                    && Math.min(Math.abs(px - x), Math.abs(px - x - w)) <= EDGE_REACH) {
                return horizontal;
            }
            if (px >= x && px <= x + w
                    && Math.min(Math.abs(py - y), Math.abs(py - y - h)) <= EDGE_REACH) {
                return vertical;
            }
            return 0;
        }
    }

    public static Rect body(Rect window) {
        return new Rect(window.x, window.y + HEADER_HEIGHT, window.w, window.h - HEADER_HEIGHT);
    }

    public static boolean insideViewport(double x, double y, int width, int height) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    public static int bodyEdge(Rect window, double x, double y, int width, int height) {
        Rect body = body(window);
        // Points above the body top, on the header, give 0, so the top handle only reacts from the
        // body side.
        return insideViewport(x, y, width, height) && !(y < body.y) ? body.edge(x, y) : 0;
    }

    public static Rect bounds(ChatLayout.Window w, int sw, int sh) {
        return bounds(w, sw, sh, 2.0, 14);
    }

    public static Rect bounds(ChatLayout.Window w, int sw, int sh, double inputLeft, int inputInset) {
        // Width is at least 120 and height at least 64 before capping to the screen; e.g. width
        // fraction 0.25 on 800 gives 200, and x fraction 0.5 then gives round(0.5*600)=300.
        double width = Math.min(sw, Math.max(120L, Math.round(w.width * sw)));
        // A bottom-aligned window must also leave inputInset rows free below it.
        double height = Math.min(w.inputAlignedBottom ? Math.max(1, sh - inputInset) : sh, Math.max(64L, Math.round(w.height * sh)));
        double x = w.inputAlignedLeft ? inputLeft : Math.round(w.x * Math.max(0, sw - width));
        double y = w.inputAlignedBottom ? sh - inputInset - height : Math.round(w.y * Math.max(0, sh - height));
        // The final clamp keeps the rect fully on screen even when the input offsets push it past
        // an edge.
        return clamp(new Rect(x, y, width, height), sw, sh);
    }

    public static Rect clamp(Rect r, int sw, int sh) {
        return new Rect(ChatLayout.clamp(r.x, 0, Math.max(0, sw - r.w)),
                ChatLayout.clamp(r.y, 0, Math.max(0, sh - r.h)), r.w, r.h);
    }

    public static void store(ChatLayout.Window w, Rect r, int sw, int sh) {
        store(w, r, sw, sh, 2.0, 14);
    }

    /**
     * Inverse of bounds: size becomes a screen fraction, position a fraction of the free space,
     * with the divisor kept at least 1 so a full-width rect does not divide by zero.
     */
    public static void store(ChatLayout.Window w, Rect r, int sw, int sh, double inputLeft, int inputInset) {
        w.width = r.w / sw;
        w.height = r.h / sh;
        w.x = ChatLayout.clamp(r.x / Math.max(1, sw - r.w), 0, 1);
        w.y = ChatLayout.clamp(r.y / Math.max(1, sh - r.h), 0, 1);
        // A 0.01 tolerance decides whether the window stays glued to the input's left edge or
        // bottom.
        w.inputAlignedLeft = Math.abs(r.x - inputLeft) < 0.01;
        w.inputAlignedBottom = Math.abs((r.y + r.h) - (sh - inputInset)) < 0.01;
    }

    public static void upgrade(ChatLayout layout, int sw, int sh) {
        // Runs only for layouts older than version 1 and marks them as converted, so later calls
        // return at once.
        if (layout.coordinates >= 1) return;
        for (ChatLayout.Window w : layout.windows) {
            // Old fractions were measured inside a 4-pixel side margin, a 4-pixel top margin and
            // 32 pixels below, hence the sw-8 and sh-36 spans.
            double width = Math.min(sw - 8, Math.max(120.0, w.width * sw));
            double height = Math.min(sh - 36, Math.max(64.0, w.height * sh));
            store(w, new Rect(4 + w.x * Math.max(0, sw - 8 - width), 4 + w.y * Math.max(0, sh - 36 - height),
                    width, height), sw, sh);
        }
        layout.coordinates = 1;
    }

    public record Snap(Rect rect, Double vertical, Double horizontal) {}

    private record Axis(double delta, Double guide) {}

    private static Axis align(double[] moving, List<Double> targets) {
        // Starting at 6.01 limits snapping to targets within 6 pixels; on a tie the earlier pair
        // wins because the comparison is strict.
        double best = 6.01;
        Double guide = null;
        for (double source : moving) {
            for (double target : targets) {
                double delta = target - source;
                if (Math.abs(delta) < Math.abs(best)) {
                    best = delta;
                    guide = target;
                }
            }
        }
        return new Axis(guide == null ? 0 : best, guide);
    }

    public static Snap snap(Rect rect, List<Rect> others, int sw, int sh) {
        Rect r = clamp(rect, sw, sh);
        // Screen edges, centre and a 4-pixel margin on x, and the 32-pixel line above the bottom
        // on y, are always candidate guides.
        ArrayList<Double> xs = new ArrayList<>(List.of(0.0, (double) sw, sw / 2.0, 4.0));
        ArrayList<Double> ys = new ArrayList<>(List.of(0.0, (double) sh, sh / 2.0, sh - 32.0));
        for (Rect other : others) {
            xs.addAll(List.of(other.x, other.x + other.w / 2, other.x + other.w));
            ys.addAll(List.of(other.y, other.y + other.h / 2, other.y + other.h));
        }
        Axis x = align(new double[] {r.x, r.x + r.w / 2, r.x + r.w}, xs);
        Axis y = align(new double[] {r.y, r.y + r.h / 2, r.y + r.h}, ys);
        Rect result = clamp(new Rect(r.x + x.delta, r.y + y.delta, r.w, r.h), sw, sh);
        // A guide is reported only if clamping left the snapped position intact; when the screen
        // edge pushed the rect elsewhere the line is dropped.
        return new Snap(result, Math.abs(result.x - r.x - x.delta) < 0.01 ? x.guide : null,
                Math.abs(result.y - r.y - y.delta) < 0.01 ? y.guide : null);
    }

    public static Snap snap(Rect rect, List<Rect> others, int sw, int sh, double inputLeft) {
        return snap(rect, others, sw, sh, inputLeft, 14);
    }

    public static Snap snap(Rect rect, List<Rect> others, int sw, int sh, double inputLeft, int inputInset) {
        Snap result = snap(rect, others, sw, sh);
        double top = sh - inputInset;
        // Bottom within 6 pixels of the input top overrides the general y snap, provided the
        // window fits above the input.
        if (rect.h <= top && Math.abs((rect.y + rect.h) - top) <= 6) {
            result = new Snap(new Rect(result.rect.x, top - rect.h, rect.w, rect.h), result.vertical, top);
        }
        // The input's left edge overrides the x snap last, so it wins over any other vertical
        // guide.
        if (Double.isFinite(inputLeft) && inputLeft >= 0 && inputLeft <= sw - rect.w
                && Math.abs(rect.x - inputLeft) <= 6) {
            return new Snap(new Rect(inputLeft, result.rect.y, rect.w, rect.h), inputLeft, result.horizontal);
        }
        return result;
    }

    public static Rect resize(Rect r, int edge, double dx, double dy, int sw, int sh) {
        boolean left = (edge & 0x1) != 0;
        boolean top = (edge & 0x4) != 0;
        // Dragging the left or top handle grows the rect when the pointer moves toward negative
        // coordinates, so the delta is negated.
        double w = r.w + ((edge & 0x3) == 0 ? 0 : left ? -dx : dx);
        double h = r.h + ((edge & 0xC) == 0 ? 0 : top ? -dy : dy);
        // The moving side may travel to the screen edge it faces while the opposite side stays
        // put.
        double maxW = left ? r.x + r.w : sw - r.x;
        double maxH = top ? r.y + r.h : sh - r.y;
        if ((edge & 0x3) != 0 && (edge & 0xC) != 0) {
            // Corners resize uniformly using the axis with the larger relative change; 200x100
            // dragged by (40,5) gives 0.2 against 0.05, so scale 1.2 and 240x120.
            double scale = Math.abs(w - r.w) / r.w > Math.abs(h - r.h) / r.h
                    ? w / r.w : h / r.h;
            double max = Math.min(maxW / r.w, maxH / r.h);
            // The lower bound meets both the 120 and 64 minimums but never exceeds the
            // screen-limited maximum.
            scale = ChatLayout.clamp(scale, Math.min(max, Math.max(120.0 / r.w, 64.0 / r.h)), max);
            w = r.w * scale;
            h = r.h * scale;
        } else {
            // Single handles clamp each axis separately, so an unchanged axis still rises to its
            // minimum.
            w = ChatLayout.clamp(w, Math.min(120.0, maxW), maxW);
            h = ChatLayout.clamp(h, Math.min(64.0, maxH), maxH);
        }
        // Left or top drags anchor the opposite side by recomputing the origin from the old far
        // edge.
        return new Rect(left ? r.x + r.w - w : r.x, top ? r.y + r.h - h : r.y, w, h);
    }
}
