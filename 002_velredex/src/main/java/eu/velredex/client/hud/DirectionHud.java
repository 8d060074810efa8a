/*
 * Draws a horizontal compass strip. Each 15-degree mark is placed by its angular distance from the
 * camera yaw, scaled so the configured field of view spans the strip width minus 12 pixels. Marks
 * can have ticks, labels and edge fading, with a fixed pointer at the centre. Width comes from the
 * config, and height grows from 18 to 27 only to make room for the optional heading readout drawn
 * at y 18.
 */
package eu.velredex.client.hud;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.Colors;
import eu.velredex.client.ui.TextCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class DirectionHud {
    public static int width() { return (int) PixoClient.number("direction", "width"); }
    public static int height() { return PixoClient.bool("direction", "heading") ? 27 : 18; }

    public static void render(GuiGraphicsExtractor g, boolean preview) {
        Minecraft mc = Minecraft.getInstance();
        ClientConfig.State state = PixoClient.config().state("direction");
        // With no player, 180 degrees is used in place of the camera yaw.
        double heading = CompassHeading.degrees(mc.player == null ? 180.0 : mc.gameRenderer.mainCamera().yRot());
        int w = width(), color = Colors.parse(state.text("color")), accent = Colors.parse(state.text("accent"));
        double fov = state.number("fov");
        g.fill(5, 15, w - 5, 16, 0x776a626d);
        for (int degree = 0; degree < 360; degree += 15) {
            // Example: with w 200 and fov 90, a mark 45 degrees right of the heading lands at 100
            // + 45 * 188 / 90 = 194, which is the last x the check below still keeps.
            double offset = CompassHeading.delta(degree, heading), x = w / 2.0 + offset * (w - 12) / fov;
            if (x < 6 || x > w - 6) continue;
            boolean major = degree % 90 == 0, sub = degree % 45 == 0;
            // Fading ramps alpha over the 18 pixels nearest each edge, so at x 6 the alpha is
            // round(255 * 2 / 18) = 28.
            int alpha = state.bool("fade") ? (int) Math.round(255 * Math.min(1, Math.min(x - 4, (w - 4) - x) / 18)) : 255;
            int tint = (Math.max(0, alpha) << 24) | (color & 0x00ffffff);
            if (state.bool("ticks")) g.fill((int) x, major ? 12 : 14, (int) x + 1, 16, tint);
            // Multiples of 90 are checked first, so the degrees option only labels 45-degree marks
            // when intercardinals is off.
            String label = major ? CompassHeading.label(degree) : (sub && state.bool("intercardinals") ? CompassHeading.label(degree) : (state.bool("degrees") ? Integer.toString(degree) : ""));
            int tw = TextCache.width(mc.font, label);
            if (!label.isEmpty() && x - tw / 2 >= 3 && x + tw / 2 <= w - 3) TextCache.draw(g, mc.font, label, (int) x - tw / 2, major ? 3 : 4, tint, true);
        }
        int mid = w / 2;
        g.fill(mid - 2, 1, mid + 3, 2, accent);
        g.fill(mid - 1, 2, mid + 2, 3, accent);
        g.fill(mid, 3, mid + 1, 5, accent);
        if (state.bool("heading")) {
            // Rounding before the modulo turns 359.6 into 0 rather than 360.
            String text = CompassHeading.label(heading) + "  " + ((int) Math.round(heading) % 360) + "°";
            TextCache.draw(g, mc.font, text, (w - TextCache.width(mc.font, text)) / 2, 18, color, true);
        }
    }

    private DirectionHud() {}
}
