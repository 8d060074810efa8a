/*
 * Converts absolute module rectangles into placements relative to the viewport, and back again.
 * capture joins touching or nearly touching modules into groups by flood fill. Each group gets an
 * origin from its anchors or from its nearest screen side, and every module is stored as an offset
 * from that origin plus alignment fractions. resolve rebuilds rectangles for a new viewport and
 * new measured sizes, then shrinks and shifts each group as one box to keep it on screen.
 */
package eu.velredex.client.hud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores one HUD module relative to a viewport origin, together with the group of connected
 * modules it belongs to.
 *
 * Origins are fractions of the viewport; alignments are fractions of the module's own size that
 * stay fixed when its measured size changes. The resulting rectangles are clamped per group so
 * relative offsets between grouped modules are preserved.
 */
public final class HudPlacement {
    /**
     * Comma-joined sorted ids of the group's modules; every member gets the same string, and
     * resolve regroups placements by it.
     */
    public String group;
    /**
     * offsetX and offsetY are pixel distances from the origin point; width and height are the size
     * at capture time that later sizes are compared against.
     */
    public double originX, originY, offsetX, offsetY, alignX, alignY, width, height;

    public record Size(double w, double h) {}
    /** Axis codes are -1 for free, 0-2 for screen start/centre/end, 3-17 for guide cells. */
    public record Anchor(int x, int y, boolean growsLeft) {}

    public boolean valid() {
        // Rejects blank or overlong groups, non-finite numbers, fractions outside 0 to 1,
        // non-positive sizes, and sizes or offsets beyond 10000 pixels.
        return group != null && !group.isBlank() && group.length() < 1000
                && finite(originX, originY, offsetX, offsetY, alignX, alignY, width, height)
                && originX >= 0 && originX <= 1 && originY >= 0 && originY <= 1
                && alignX >= 0 && alignX <= 1 && alignY >= 0 && alignY <= 1
                && width > 0 && height > 0 && width <= 10000 && height <= 10000
                && Math.abs(offsetX) <= 10000 && Math.abs(offsetY) <= 10000;
    }

    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }

    public static Map<String, HudPlacement> capture(List<HudLayout.Rect> rects,
                                                    Map<String, Anchor> anchors,
                                                    double viewportW, double viewportH) {
        LinkedHashMap<String, HudPlacement> result = new LinkedHashMap<>();
        List<HudLayout.Rect> remaining = new ArrayList<>(rects);
        // Each pass seeds a group with the first remaining rectangle. The index loop also visits
        // rectangles appended during the scan, so a chain of contacts ends up in one group.
        while (!remaining.isEmpty()) {
            List<HudLayout.Rect> part = new ArrayList<>();
            part.add(remaining.removeFirst());
            for (int i = 0; i < part.size(); i++) {
                HudLayout.Rect current = part.get(i);
                Iterator<HudLayout.Rect> iterator = remaining.iterator();
                while (iterator.hasNext()) {
                    HudLayout.Rect candidate = iterator.next();
                    if (connected(current, candidate)) {
                        part.add(candidate);
                        iterator.remove();
                    }
                }
            }
            HudLayout.Rect bounds = HudLayout.union(part);
            double ox = origin(part, anchors, true, bounds.x(), bounds.w(), viewportW);
            double oy = origin(part, anchors, false, bounds.y(), bounds.h(), viewportH);
            String group = String.join(",", part.stream().map(HudLayout.Rect::id).sorted().toList());
            for (HudLayout.Rect rect : part) {
                Anchor anchor = anchors.getOrDefault(rect.id(), new Anchor(-1, -1, false));
                HudPlacement placement = new HudPlacement();
                placement.group = group; placement.originX = ox; placement.originY = oy;
                // All members share the group's origin, so their offsets preserve the group's
                // internal layout.
                placement.offsetX = rect.x() - ox * viewportW; placement.offsetY = rect.y() - oy * viewportH;
                // A module that grows left gets alignX 1, which keeps its right edge in place as
                // its width changes.
                placement.alignX = anchor.growsLeft ? 1 : alignment(anchor.x, ox); placement.alignY = alignment(anchor.y, oy);
                placement.width = rect.w(); placement.height = rect.h(); result.put(rect.id(), placement);
            }
        }
        return result;
    }

    /** Overlap on one axis joins modules that are at most 4 pixels apart on the other. */
    private static boolean connected(HudLayout.Rect a, HudLayout.Rect b) {
        double ox = Math.min(a.x() + a.w(), b.x() + b.w()) - Math.max(a.x(), b.x());
        double oy = Math.min(a.y() + a.h(), b.y() + b.h()) - Math.max(a.y(), b.y());
        // && binds before ||: a at x 0..100, y 0..20 and b at x 50..150, y 23..40 overlap by 50 on
        // x and are 3 apart on y, so they join.
        return ox > .5 && oy >= -4 || oy > .5 && ox >= -4;
    }

    private static double origin(List<HudLayout.Rect> part, Map<String, Anchor> anchors,
                                 boolean horizontal, double start, double size, double viewport) {
        // The first member with a screen or guide code on this axis decides the origin. Otherwise
        // the origin is whichever of start, centre or end the box is closest to: viewport 1000,
        // size 200 and start 780 give deltas 780, 380 and 20, so the origin is 1.
        for (HudLayout.Rect rect : part) {
            Anchor anchor = anchors.get(rect.id()); if (anchor == null) continue;
            int code = horizontal ? anchor.x : anchor.y;
            if (code >= 0 && code <= 2) return code / 2.0;
            if (code >= 3 && code <= 17) return new double[] {0, 1/3.0, .5, 2/3.0, 1}[(code - 3) / 3];
        }
        double best = Double.POSITIVE_INFINITY, result = 0;
        for (double value : new double[] {0, .5, 1}) {
            double delta = Math.abs(start - value * (viewport - size));
            if (delta < best) { best = delta; result = value; }
        }
        return result;
    }

    private static double alignment(int code, double origin) {
        // Screen codes align to start, centre or end, and guide codes take their position within
        // the triple. Free modules align to the side their origin lies on.
        if (code >= 0 && code <= 2) return code / 2.0;
        if (code >= 3 && code <= 17) return ((code - 3) % 3) / 2.0;
        return origin < .5 ? 0 : origin > .5 ? 1 : .5;
    }

    /** Scales each group as a whole instead of independently compressing its modules. */
    public static Map<String, HudLayout.Rect> resolve(Map<String, HudPlacement> placements,
                                                      Map<String, Size> sizes,
                                                      double viewportW, double viewportH) {
        LinkedHashMap<String, List<HudLayout.Rect>> groups = new LinkedHashMap<>();
        for (Map.Entry<String, HudPlacement> entry : placements.entrySet()) {
            String id = entry.getKey(); HudPlacement p = entry.getValue();
            Size size = sizes.getOrDefault(id, new Size(p.width, p.height));
            // Size changes are distributed by alignment: with alignX 1, a module 20 pixels wider
            // than when captured moves 20 pixels left, so its right edge stays put.
            HudLayout.Rect rect = new HudLayout.Rect(id,
                    p.originX * viewportW + p.offsetX + (p.width - size.w) * p.alignX,
                    p.originY * viewportH + p.offsetY + (p.height - size.h) * p.alignY, size.w, size.h);
            groups.computeIfAbsent(p.group, ignored -> new ArrayList<>()).add(rect);
        }
        LinkedHashMap<String, HudLayout.Rect> result = new LinkedHashMap<>();
        for (List<HudLayout.Rect> part : groups.values()) {
            HudLayout.Rect bounds = HudLayout.union(part);
            // Groups are only shrunk, never enlarged: a group 1500 wide in a 1000-wide viewport
            // scales to 2/3. The box is then moved left or up just enough to stay inside the
            // viewport.
            double scale = Math.min(1, Math.min(viewportW / bounds.w(), viewportH / bounds.h()));
            double left = Math.max(0, Math.min(viewportW - bounds.w() * scale, bounds.x()));
            double top = Math.max(0, Math.min(viewportH - bounds.h() * scale, bounds.y()));
            for (HudLayout.Rect rect : part) result.put(rect.id(), new HudLayout.Rect(rect.id(),
                    left + (rect.x() - bounds.x()) * scale, top + (rect.y() - bounds.y()) * scale,
                    rect.w() * scale, rect.h() * scale));
        }
        return result;
    }
}
