/*
 * Draws the animated menu backdrop: each render call paints, in order, a sky gradient, slanted
 * light bands, stars, a sun and moon, optional birds, drifting clouds and two ground strips. All
 * of it sits inside one zoom about the screen centre, with an optional pointer parallax shift.
 * Static fields carry state between frames: the eased pointer and a wall-clock hour that is
 * re-read at most once a second. A brightness from 0 to 1, taken from the chosen hour, blends day
 * and night colours throughout.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import java.time.LocalTime;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Velredex menu background with a sun and moon that follow the configured time of day. */
public final class VioletSky {
    /**
     * System.nanoTime deadline after which the wall clock is read again.
     */
    private static long clockAt;
    /**
     * Fractional local hour, e.g. 14:30:00 gives 14.5.
     */
    private static double hour;
    /**
     * Eased pointer position in the range -1 to 1; render moves it toward the mouse.
     */
    private static float pointerX;
    private static float pointerY;

    public static void pointer(double x, double y) { pointerX = (float) x; pointerY = (float) y; }

    private static int blend(int a, int b, float amount) { return MenuEffects.mix(a, b, amount); }

    public static void render(class_332 g, int width, int height, double seconds) {
        long nanos = System.nanoTime();
        UiTheme.sync();
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        // Maps the mouse to -1..1 across the window, e.g. x 960 of 1920 gives 0; Math.max avoids
        // dividing by a zero size.
        float parallaxX = (float) Math.clamp(client.field_1729.method_1603() / Math.max(1, window.method_4480()) * 2 - 1, -1, 1);
        float parallaxY = (float) Math.clamp(client.field_1729.method_1604() / Math.max(1, window.method_4507()) * 2 - 1, -1, 1);
        // Moves 8% of the remaining distance each frame, so the parallax lags smoothly behind the
        // mouse.
        pointerX += (parallaxX - pointerX) * 0.08f;
        pointerY += (parallaxY - pointerY) * 0.08f;
        boolean shifting = MenuEffects.animated() && PixoClient.config().profile().animatedBackground;
        g.method_51448().pushMatrix();
        g.method_51448().translate(width / 2f, height / 2f);
        // The 1.08 zoom leaves a margin, so a parallax shift of up to 2.5% of the size does not
        // uncover the edges.
        g.method_51448().scale(1.08f, 1.08f);
        if (shifting && PixoClient.bool("background", "parallax")) g.method_51448().translate(-pointerX * width * 0.025f, -pointerY * height * 0.025f);
        g.method_51448().translate(-width / 2f, -height / 2f);
        if (nanos >= clockAt) {
            LocalTime now = LocalTime.now();
            hour = now.getHour() + now.getMinute() / 60.0 + now.getSecond() / 3600.0;
            clockAt = nanos + 1_000_000_000L;
        }
        String timeMode = PixoClient.config() == null ? "Local time" : PixoClient.text("background", "sky_time");
        // Day pins noon and Night pins midnight. Cycle starts at noon and runs a full day in
        // sky_speed minutes (at least one); with sky_speed 2, 60 seconds gives (12 + 60*24/120) %
        // 24 = 0. Any other mode uses the cached clock.
        double animatedHour = timeMode.equals("Day") ? 12 : timeMode.equals("Night") ? 0 : timeMode.equals("Cycle") ? (12 + seconds * 24 / (Math.max(1, PixoClient.number("background", "sky_speed")) * 60.0)) % 24 : hour;
        // A sine that peaks at noon: hour 12 gives 1, hour 6 gives 0.18/1.18 ≈ 0.15, and midnight
        // clamps to 0.
        float brightness = (float) Math.clamp((Math.sin((animatedHour - 6) * Math.PI / 12) + 0.18) / 1.18, 0, 1);

        g.method_25296(0, 0, width, height,
            blend(UiTheme.color(-15791833, -11451540), UiTheme.color(-11656553, -5336092), brightness),
            blend(UiTheme.color(-13822374, -8162664), UiTheme.color(-7976254, -1319941), brightness));

        for (int band = 0; band < 3; band++)
            for (int y = 0; y < height; y += 4) {
                // Each band is drawn as 4-pixel rows shifted 0.7 pixels right per row, giving a
                // diagonal.
                int x = (int) (width * (-0.30 + band * 0.55) + y * 0.70);
                g.method_25294(x, y, Math.min(width, x + width / 5), Math.min(height, y + 4), 427783633);
            }
        if (brightness < 0.98f) for (int star = 0; star < 54; star++) {
            // Fixed modular sequences give the same star positions every frame, with y kept in the
            // top 83% of the height.
            int x = (star * 73 + 29) % 509 * width / 509, y = (star * 47 + 13) % 211 * height * 83 / 21100;
            // Alpha grows with darkness and twinkles between 85 and 150 at full night.
            int alpha = (int) ((1f - brightness) * (85 + 65 * (0.5 + 0.5 * Math.sin(seconds * 0.7 + star * 2))));
            g.method_25294(x, y, x + 1, y + 1, alpha << 24 | 0xEAD7FF);
        }

        int pixel = Math.max(1, width / 320), celestial = 15 * pixel;
        for (int body = 0; body < 2; body++) {
            // Body 0 (sun) and body 1 (moon) are 12 hours apart. At hour 6 the sun sits at 2% of
            // the width and 88% of the height; at noon it is centred at 15% of the height.
            double angle = (animatedHour - 6 + body * 12) * Math.PI / 12;
            int x = (int) (width * 0.50 - Math.cos(angle) * width * 0.48), y = (int) (height * 0.88 - Math.sin(angle) * height * 0.73 + Math.sin(seconds * 0.35 + body) * pixel * 0.4);
            if (y > height + celestial) continue;
            // Five glow squares are drawn from the largest inward, with alpha rising from 3 to 11.
            for (int glow = 5; glow >= 1; glow--) {
                int size = glow * 3 * pixel; g.method_25294(x - size, y - size, x + celestial + size, y + celestial + size, (3 + (5 - glow) * 2) << 24 | (body == 0 ? 16770216 : 14603263));
            }
            g.method_25294(x, y, x + celestial, y + celestial, body == 0 ? -1323807 : -5464365);
            g.method_25294(x + pixel, y + pixel, x + celestial - pixel, y + celestial - pixel, body == 0 ? -5960 : -2042123);
            // Two darker squares on the moon.
            if (body == 1) { g.method_25294(x + pixel * 3, y + pixel * 4, x + pixel * 7, y + pixel * 7, -5266998); g.method_25294(x + pixel * 9, y + pixel * 9, x + pixel * 12, y + pixel * 13, -5266998); }
        }

        if (PixoClient.bool("background", "birds")) for (int index = 0; index < 5; index++) {
            int span = width + 30;
            // Wraps over width + 30 so birds leave and enter off-screen; adding span before the
            // second modulo keeps the left-moving birds at 4 px/s non-negative.
            int x = (int) (((seconds * (index % 2 == 0 ? -4 : 5) + index * width * 0.23) % span + span) % span - 15), y = (int) (height * (0.16 + index * 0.105) + Math.sin(seconds * 0.65 + index) * 5);
            // At night, birds 0 and 3 are drawn as owls with eyes.
            boolean owl = brightness < 0.20 && index % 3 == 0;
            int color = owl ? -5727560 : brightness > 0.20 ? -8952945 : -14540491;
            double flap = Math.sin(seconds * (brightness > 0.2 ? 5 : 3) + index * 2);
            g.method_25294(x - 1, y, x + 2, y + (owl ? 4 : 2), color);
            for (int side = 1; side <= 3; side++) { int wingY = y + (int) (flap * side); g.method_25294(x - side * 2, wingY, x - side * 2 + 2, wingY + 1, color); g.method_25294(x + side * 2, wingY, x + side * 2 + 2, wingY + 1, color); }
            if (owl) { g.method_25294(x - 1, y, x, y + 1, -1320032); g.method_25294(x + 1, y, x + 2, y + 1, -1320032); }
        }

        for (int cloud = 0; cloud < 5; cloud++) {
            int cloudWidth = (cloud % 2 == 0 ? 48 : 37) * pixel, cloudHeight = (cloud % 2 == 0 ? 15 : 12) * pixel;
            // Clouds drift right and wrap over width + cloudWidth, so each one reappears fully off
            // the left edge.
            float x = (float) ((cloud * 0.241 * (width + cloudWidth) + seconds * (0.003 + cloud * 0.0003) * width) % (width + cloudWidth) - cloudWidth);
            int y = height * (20 + (cloud * 17 % 53)) / 100;
            g.method_51448().pushMatrix(); g.method_51448().translate(x, y);
            int face = blend(UiTheme.color(-13160119, -2304536), UiTheme.color(-11450270, -1), brightness);
            int shade = blend(UiTheme.color(-13818050, -4805175), UiTheme.color(-12436908, -2764568), brightness);
            g.method_25294(0, cloudHeight * 2 / 5, cloudWidth, cloudHeight, face);
            g.method_25294(cloudWidth / 5, 0, cloudWidth * 3 / 5, cloudHeight, face);
            g.method_25294(0, cloudHeight - pixel * 2, cloudWidth, cloudHeight, shade); g.method_51448().popMatrix();
        }
        for (int sunken = 0; sunken < 2; sunken++) for (int x = 0; x < width; x += 4) {
            // Two ground strips slope down 0.026 pixels per pixel to the right, the second 2.5% of
            // the height lower.
            int y = (int) (height * (0.94 + sunken * 0.025) + x * 0.026);
            g.method_25294(x, y, Math.min(width, x + 4), height, sunken == 0 ? blend(-12048521, -6990898, brightness) : blend(-14084789, -12574870, brightness));
        }
        // Undoes the pushMatrix made before the zoom.
        g.method_51448().popMatrix();
    }

    private VioletSky() {}
}
