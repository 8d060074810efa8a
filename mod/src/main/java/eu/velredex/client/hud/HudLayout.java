/*
 * Computes HUD module geometry in screen pixels without touching game state: anchored positions,
 * screen thirds, growth from a right edge, drag snapping, selection boxes, bounding unions and
 * corner-drag scaling. During a drag, move gathers candidate positions for each axis from screen
 * anchors, guide lines and other modules. solve then picks one candidate per axis, and clear
 * rejects any result that overlaps another module. Passing the previous Move back as current makes
 * established guides and edge contacts harder to leave than new ones are to acquire.
 */
package eu.velredex.client.hud;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure HUD placement geometry.
 */
public final class HudLayout {
    public record Rect(String id, double x, double y, double w, double h) {}
    /**
     * guideX and guideY hold the snapped line, which is a screen guide or a shared border, or null
     * when the axis is free; anchor codes use the same scheme as position, with -1 meaning free.
     */
    public record Move(double x, double y, Double guideX, Double guideY, int anchorX, int anchorY) {}
    public record Section(int x, int y, int w, int h) {}

    /**
     * Decodes an anchor code into a left or top coordinate: 0, 1 and 2 mean start, centre and end,
     * 3 to 17 mean a guide cell, and any other code uses proportion of size. The clamp keeps the
     * module on screen, and a module larger than the screen sits at 0.
     */
    public static double position(double proportion, int anchor, double size, double extent) {
        double raw = switch (anchor) {
            case 0 -> 0.0;
            case 1 -> (size - extent) / 2.0;
            case 2 -> size - extent;
            // Guide codes come in triples: (anchor - 3) / 3 picks the guide and (anchor - 3) % 3
            // aligns the module's start, centre or end to it, so anchor 7 with size 900 and extent
            // 60 gives 900 / 3 - 60 / 2 = 270.
            default -> anchor >= 3 && anchor <= 17 ? GUIDES[(anchor - 3) / 3] * size - (anchor - 3) % 3 * extent / 2.0 : proportion * size;
        };
        return clamp(raw, 0.0, Math.max(0.0, size - extent));
    }

    /** Returns the screen third (column and row) that contains the centre of the rectangle. */
    public static Section section(Rect rect, int screenW, int screenH) {
        // The clamp folds a centre at or past the right edge into column 2 and a negative centre
        // into column 0.
        int column = (int) clamp((rect.x + rect.w / 2.0) * 3.0 / screenW, 0.0, 2.0);
        int row = (int) clamp((rect.y + rect.h / 2.0) * 3.0 / screenH, 0.0, 2.0);
        // Integer division makes the thirds tile the screen without gaps: with screenW 1280,
        // column 1 starts at 426 and is 853 - 426 = 427 wide.
        int x = column * screenW / 3;
        int y = row * screenH / 3;
        return new Section(x, y, (column + 1) * screenW / 3 - x, (row + 1) * screenH / 3 - y);
    }

    /** Returns the top-left corner that makes growth appear from a right-side anchor. */
    public static double growingLeft(double proportion, int anchor, double screenW,
                                     double measuredW, double referenceW) {
        // The right edge comes from the width the anchor was placed with, and the measured width
        // extends left from it: anchor 2, screenW 1000, referenceW 100 and measuredW 150 give a
        // right edge of 1000 and a left of 850.
        double right = position(proportion, anchor, screenW, referenceW) + referenceW;
        return clamp(right - measuredW, 0.0, Math.max(0.0, screenW - measuredW));
    }

    /** Snaps a dragged module to other module edges and screen guides without overlapping. */
    public static Move move(Rect moving, double targetX, double targetY,
                            double screenW, double screenH, List<Rect> obstacles,
                            boolean snapping, Move current) {
        double minX = 0, maxX = Math.max(0, screenW - moving.w);
        double minY = 0, maxY = Math.max(0, screenH - moving.h);
        targetX = clamp(targetX, minX, maxX);
        targetY = clamp(targetY, minY, maxY);
        // With snapping off, the clamped target is returned without guides even if it overlaps
        // another module.
        if (!snapping) return new Move(targetX, targetY, null, null, -1, -1);
        obstacles = obstacles.stream().filter(o -> !o.id.equals(moving.id)).toList();
        List<Candidate> xs = new ArrayList<>(), ys = new ArrayList<>();
        // Screen candidates go in before any module alignment, so solve keeps the screen candidate
        // when distances are equal.
        screen(xs, screenW, moving.w);
        screen(ys, screenH, moving.h);

        // Edge contact intentionally beats independent grid snapping: when either candidate would
        // create a fully adjacent row or column, the borders touch exactly instead of leaving a gap.
        Move contact = null;
        double contactCost = Double.POSITIVE_INFINITY;
        for (Rect o : obstacles) {
            List<Candidate> alignedX = new ArrayList<>(), alignedY = new ArrayList<>();
            aligned(alignedX, o.x, o.w, moving.w);
            aligned(alignedY, o.y, o.h, moving.h);
            Axis ax = solve(targetX, moving.w, screenW, alignedX, true, null, 0.0);
            Axis ay = solve(targetY, moving.h, screenH, alignedY, true, null, 0.0);
            // Tries resting the module directly above or below this obstacle. The edge must be
            // within 8 pixels of the target, or 10 if the previous step already sat on it, and the
            // aligned horizontal span must overlap the obstacle.
            for (double edge : new double[]{o.y - moving.h, o.y + o.h}) {
                boolean closeSticky = current != null && Math.abs(current.y - edge) < 0.01;
                if (Math.abs(targetY - edge) > (closeSticky ? 10 : 8) || ax.position + moving.w <= o.x || ax.position >= o.x + o.w) continue;
                Move c = new Move(ax.position, edge, ax.guide, edge == o.y + o.h ? edge : o.y, ax.anchor, -1);
                // Distance across the border counts in full and the slide along it counts at a
                // fifth, so being 3 pixels from the edge and 10 pixels off alignment costs 3 + 2 =
                // 5.
                double cost = Math.abs(targetY - edge) + Math.abs(targetX - ax.position) * .2;
                if (cost < contactCost && clear(c, moving, screenW, screenH, obstacles)) { contact = c; contactCost = cost; }
            }
            for (double edge : new double[]{o.x - moving.w, o.x + o.w}) {
                boolean closeSticky = current != null && Math.abs(current.x - edge) < 0.01;
                if (Math.abs(targetX - edge) > (closeSticky ? 10 : 8) || ay.position + moving.h <= o.y || ay.position >= o.y + o.h) continue;
                Move c = new Move(edge, ay.position, edge == o.x + o.w ? edge : o.x, ay.guide, -1, ay.anchor);
                double cost = Math.abs(targetX - edge) + Math.abs(targetY - ay.position) * .2;
                if (cost < contactCost && clear(c, moving, screenW, screenH, obstacles)) { contact = c; contactCost = cost; }
            }
            // Use loose alignment only on the perpendicular axis so a nearly horizontal drag
            // still finds nearby x-aligned rows before it falls back to the free position.
            if (targetY + moving.h >= o.y - 24 && targetY <= o.y + o.h + 24) aligned(xs, o.x, o.w, moving.w);
            if (targetX + moving.w >= o.x - 24 && targetX <= o.x + o.w + 24) aligned(ys, o.y, o.h, moving.h);
        }
        if (contact != null) return contact;
        // Without edge contact, each axis is solved on its own, and the previous guide and
        // position are passed in so that an established snap holds.
        Axis ax = solve(targetX, moving.w, screenW, xs, true, current == null ? null : current.guideX, current == null ? 0.0 : current.x);
        Axis ay = solve(targetY, moving.h, screenH, ys, true, current == null ? null : current.guideY, current == null ? 0.0 : current.y);
        Move target = new Move(ax.position, ay.position, ax.guide, ay.guide, ax.anchor, ay.anchor);
        if (clear(target, moving, screenW, screenH, obstacles)) return target;
        Move exact = new Move(targetX, targetY, null, null, -1, -1);
        if (clear(exact, moving, screenW, screenH, obstacles)) return exact;
        // Still overlapping: push out to the nearest free side of any module.
        Move best = null;
        double cost = Double.POSITIVE_INFINITY;
        for (Rect o : obstacles) {
            // Each obstacle offers four escapes, directly above, below, left and right of it, with
            // the other coordinate kept at the target. The nearest free escape by summed axis
            // distance wins; if none is free, the overlapping target is returned.
            for (Move c : List.of(new Move(targetX, o.y - moving.h, null, o.y, -1, -1), new Move(targetX, o.y + o.h, null, o.y + o.h, -1, -1),
                    new Move(o.x - moving.w, targetY, o.x, null, -1, -1), new Move(o.x + o.w, targetY, o.x + o.w, null, -1, -1))) {
                double d = Math.abs(c.x - targetX) + Math.abs(c.y - targetY);
                if (d < cost && clear(c, moving, screenW, screenH, obstacles)) { best = c; cost = d; }
            }
        }
        return best == null ? exact : best;
    }

    private static boolean clear(Move p, Rect moving, double screenW, double screenH, List<Rect> obstacles) {
        // The 0.01 slack lets a module reach the far screen edge despite rounding, and the overlap
        // test shrinks rectangles by 0.01 so shared borders do not count as overlap.
        return p.x >= 0 && p.y >= 0 && p.x + moving.w <= screenW + .01 && p.y + moving.h <= screenH + .01
                && obstacles.stream().noneMatch(o -> p.x < o.x + o.w - .01 && p.x + moving.w > o.x + .01
                && p.y < o.y + o.h - .01 && p.y + moving.h > o.y + .01);
    }

    /** Start, centre and end alignment against another module. */
    private static void aligned(List<Candidate> out, double start, double size, double own) {
        // Start-, centre- and end-aligned candidates: an obstacle at 100 of size 60, with own size
        // 20, gives positions 100, 120 and 140 with guides 100, 130 and 160.
        for (int i = 0; i < 3; i++) out.add(new Candidate(start + (size - own) * i / 2.0, start + size * i / 2.0, -1));
    }

    public static Rect selection(double x1, double y1, double x2, double y2) {
        return new Rect("selection", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public static boolean intersects(Rect a, Rect b) {
        // Strict comparisons, so rectangles that only share an edge do not intersect.
        return a.x < b.x + b.w && a.x + a.w > b.x && a.y < b.y + b.h && a.y + a.h > b.y;
    }

    public static Rect union(List<Rect> rects) {
        // An empty list yields a zero-size rectangle at 0, 0, because each max falls back to the
        // min.
        double minX = rects.stream().mapToDouble(Rect::x).min().orElse(0);
        double minY = rects.stream().mapToDouble(Rect::y).min().orElse(0);
        return new Rect("selection", minX, minY, rects.stream().mapToDouble(r -> r.x + r.w).max().orElse(minX) - minX,
                rects.stream().mapToDouble(r -> r.y + r.h).max().orElse(minY) - minY);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record Candidate(double position, double guide, int anchor) {}
    private static final double[] GUIDES = {0.0, 1.0 / 3.0, 0.5, 2.0 / 3.0, 1.0};

    private static void screen(List<Candidate> out, double size, double own) {
        // Codes 0 to 2 are plain screen start, centre and end. They are followed by 15 guide cells
        // whose code 3 + i * 3 + a matches how position decodes them. Cells that fall off screen,
        // such as centring on the 0.0 guide, are skipped later by solve.
        out.add(new Candidate(0, 0, 0)); out.add(new Candidate((size - own) / 2.0, size / 2.0, 1));
        out.add(new Candidate(size - own, size, 2));
        for (int i = 0; i < GUIDES.length; i++) for (int a = 0; a < 3; a++) out.add(new Candidate(size * GUIDES[i] - own * a / 2.0, size * GUIDES[i], 3 + i * 3 + a));
    }

    private static void adjacent(List<Candidate> out, double start, double size, double own) {
        for (int i = 0; i < 3; i++) out.add(new Candidate(start + (size - own) * i / 2.0, start + size * i / 2.0, -1));
        out.add(new Candidate(start + size, start + size, -1)); out.add(new Candidate(start - own, start, -1));
    }

    private record Axis(double position, Double guide, int anchor) {}

    /** Keeps a guide while moving; breaks established anchors only when pulled decisively away. */
    private static Axis solve(double value, double own, double size, List<Candidate> candidates, boolean front,
                              Double guide, double currentPosition) {
        double max = Math.max(0, size - own);
        value = Math.max(0, Math.min(max, value));
        if (!front) return new Axis(value, null, -1);

        // A held guide survives while the candidate with the same guide and the same position as
        // last time stays within 7 pixels of the target. A new snap needs 4 pixels, so a snap at
        // 100 holds while dragging to 106 and breaks at 108.
        if (guide != null) {
            for (Candidate c : candidates) {
                if (Math.abs(c.guide - guide) < .01 && Math.abs(c.position - currentPosition) < .01
                        && Math.abs(c.position - value) <= 7 && c.position >= 0 && c.position <= max) return new Axis(c.position, c.guide, c.anchor);
            }
        }
        Candidate best = null;
        // The strict comparison against 4.001 accepts a distance of exactly 4 and keeps the
        // earliest candidate on ties.
        double bestDistance = 4.001;
        for (Candidate c : candidates) {
            if (c.position < 0 || c.position > max) continue;
            double d = Math.abs(c.position - value);
            if (d < bestDistance) { bestDistance = d; best = c; }
        }
        return best == null ? new Axis(value, null, -1) : new Axis(best.position, best.guide, best.anchor);
    }

    public static double resize(double width, double height, double startScale, double dx, double dy) {
        // Projects the drag onto the module's diagonal as a fraction of its length: width 100,
        // height 50 and a drag of 50, 25 give 6250 / 12500 = 0.5, so the scale grows by half
        // before being clamped to 0.25 to 4.
        double local = (dx * width + dy * height) / (width * width + height * height);
        return clamp(startScale * (1.0 + local), .25, 4.0);
    }
}
