/*
 * Draws a rolling compass strip whose width comes from config and whose height is 27 with the
 * heading readout or 18 without. Each 15-degree mark is placed by its signed shortest offset from
 * the camera heading, scaled so the configured fov spans the inner width. Each mark then gets an
 * optional tick and label. A fixed accent pointer at the centre marks the current heading.
 */
package eu.velredex.client.hud;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.Colors;
import eu.velredex.client.ui.TextCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Continuous rolling compass with optional cardinal and degree markings. */
public final class DirectionHud {
    public static int width() {
        return (int) PixoClient.number("direction", "width");
    }
    public static int height() {
        return PixoClient.bool("direction", "heading") ? 27 : 18;
    }

    public static void render(GuiGraphicsExtractor g, boolean preview) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientConfig.State config = PixoClient.config().state("direction");
        // Without a player the yaw falls back to 180, which degrees converts to heading 0, so the
        // preview faces north.
        double heading = CompassHeading.degrees(minecraft.player == null ? 180 : minecraft.gameRenderer.getMainCamera().yRot());
        int w = width();
        int primary = Colors.parse(config.text("color"));
        int accent = Colors.parse(config.text("accent"));
        double fov = config.number("fov");
        g.fill(5, 15, w - 5, 16, 0x776A626D);
        for (int degree = 0; degree < 360; degree += 15) {
            double diff = CompassHeading.delta(degree, heading);
            // Example with w 100 and fov 90: a mark 45 degrees right lands at 50 + 45 * 88 / 90 =
            // 94, the last x the next check keeps.
            double x = w / 2.0 + diff * (w - 12) / fov;
            if (x < 6 || x > w - 6) continue;
            boolean cardinal = degree % 90 == 0;
            boolean diagonal = degree % 45 == 0;
            // Fade ramps alpha over 18 pixels from x 4 at either side. At x 13, min(9, 83) / 18
            // gives 0.5, so alpha is 128.
            int alpha = config.bool("fade") ? (int) Math.round(255 * Math.min(1, Math.min(x - 4, w - 4 - x) / 18.0)) : 255;
            int color = Math.max(0, alpha) << 24 | (primary & 0xffffff);
            if (config.bool("ticks")) g.fill((int) x, cardinal ? 12 : 14, (int) x + 1, 16, color);
            // Cardinals always get a letter, diagonals a letter only with intercardinals on, and
            // other marks a number only with degrees on.
            String label = cardinal ? CompassHeading.label(degree) : diagonal && config.bool("intercardinals") ? CompassHeading.label(degree) : config.bool("degrees") ? Integer.toString(degree) : "";
            int labelWidth = TextCache.width(minecraft.font, label);
            // A label is drawn only if it fits within 3 pixels of both edges, so labels disappear
            // near the ends instead of being clipped.
            if (!label.isEmpty() && x - labelWidth / 2 >= 3 && x + labelWidth / 2 <= w - 3) {
                TextCache.draw(g, minecraft.font, label, (int) x - labelWidth / 2, cardinal ? 3 : 4, color, true);
            }
        }
        int center = w / 2;
        g.fill(center - 2, 1, center + 3, 2, accent);
        g.fill(center - 1, 2, center + 2, 3, accent);
        g.fill(center, 3, center + 1, 5, accent);
        if (config.bool("heading")) {
            // The modulo comes after rounding, so a heading of 359.6 reads 0 rather than 360.
            String text = CompassHeading.label(heading) + "  " + (int) Math.round(heading) % 360 + "°";
            TextCache.draw(g, minecraft.font, text, (w - TextCache.width(minecraft.font, text)) / 2, 18, primary, true);
        }
    }

    private DirectionHud() {}
}
