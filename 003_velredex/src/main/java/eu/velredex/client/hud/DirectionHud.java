/*
 * Draws a horizontal compass strip. The camera heading, or 180 when there is no player, is
 * converted to degrees, and a mark is placed every 15° relative to it. The "direction" config
 * state turns fading, ticks, labels and a centred heading readout on or off, and an accent marker
 * sits at the centre.
 */
package eu.velredex.client.hud;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.Colors;
import eu.velredex.client.ui.TextCache;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class DirectionHud {
    public static int width() { return (int)PixoClient.number("direction", "width"); }
    /**
     * Height grows from 18 to 27 only to make room for the heading line drawn at y 18.
     */
    public static int height() { return PixoClient.bool("direction", "heading") ? 27 : 18; }

    public static void render(class_332 g, boolean preview) {
        class_310 mc = class_310.method_1551();
        ClientConfig.State s = PixoClient.config().state("direction");
        double cur = CompassHeading.degrees(mc.field_1724 == null ? 180 : mc.field_1773.method_19418().method_19330());
        int w = width();
        int color = Colors.parse(s.text("color"));
        int accent = Colors.parse(s.text("accent"));
        double fov = s.number("fov");
        g.method_25294(5, 15, w - 5, 16, 0x776A626D);
        for (int deg = 0; deg < 360; deg += 15) {
            double rel = CompassHeading.delta(deg, cur);
            // Marks are spread so that fov degrees span w - 12 pixels: with w 100 and fov 90, a
            // mark 45° right of the heading lands at 50 + 45 * 88 / 90 = 94.
            double x = w / 2.0 + rel * (w - 12) / fov;
            if (x < 6 || x > w - 6) continue;
            boolean major = deg % 90 == 0, inter = deg % 45 == 0;
            // Ticks fade out towards both edges of the strip
            int alpha = s.bool("fade") ? (int)Math.round(255 * Math.min(1, Math.min(x - 4, (w - 4) - x) / 18)) : 255;
            // At x 94 with w 100, the fade gives round(255 * 2 / 18) = 28 alpha. Because the edge
            // check above keeps x at least 2 pixels from each fade edge, alpha never drops below
            // zero.
            int tick = (Math.max(0, alpha) << 24) | (color & 0xFFFFFF);
            if (s.bool("ticks")) g.method_25294((int)x, major ? 12 : 14, (int)x + 1, 16, tick);
            String label = major ? CompassHeading.label(deg) : (inter && s.bool("intercardinals")) ? CompassHeading.label(deg) : (s.bool("degrees") ? Integer.toString(deg) : "");
            int lw = TextCache.width(mc.field_1772, label);
            // Labels that would cross the 3-pixel side margin are skipped rather than clipped.
            if (!label.isEmpty() && x - lw / 2 >= 3 && x + lw / 2 <= w - 3)
                TextCache.draw(g, mc.field_1772, label, (int)x - lw / 2, major ? 3 : 4, tick, true);
        }
        int cx = w / 2;
        // Three stacked rows of 5, 3 and 1 pixels form a downward-pointing marker at the centre.
        g.method_25294(cx - 2, 1, cx + 3, 2, accent); g.method_25294(cx - 1, 2, cx + 2, 3, accent); g.method_25294(cx, 3, cx + 1, 5, accent);
        if (s.bool("heading")) {
            // Rounding happens before the modulo, so a heading of 359.6 reads as 0 rather than
            // 360.
            String label = CompassHeading.label(cur) + "  " + ((int)Math.round(cur) % 360) + "\u00b0";
            TextCache.draw(g, mc.field_1772, label, (w - TextCache.width(mc.field_1772, label)) / 2, 18, color, true);
        }
    }
    private DirectionHud() {}
}
