/*
 * Draws the title-screen backdrop in one of three looks: the VioletSky renderer, a chosen photo
 * under a tint, or a generated night scene of drifting stars and a scrolling skyline.
 * registerClassic must run first; it uploads each photo and records its pixel size in PHOTOS, and
 * photo drawing does nothing for any slot it never filled. The photo and style are read from the
 * client config and written back by select. time keeps one shared clock that render and the
 * falling-photo motion consume.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.MenuSelection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

public final class MenuBackdrop {
    /**
     * Keeps the source pixel size next to the texture id so drawing can compute a cover scale
     * without querying the texture.
     */
    private record Photo(class_2960 id, int width, int height) {}
    /**
     * Indexed in the same order as MenuSelection.BACKGROUNDS, because registerClassic fills slot i
     * from the i-th name.
     */
    private static final Photo[] PHOTOS = new Photo[TitleBackdropMotion.BACKGROUND_COUNT];
    /**
     * Nanosecond timestamp of the last time() call; zero means no frame has been seen yet.
     */
    private static long previous;
    /**
     * Accumulated animation seconds; it only grows while animation is allowed.
     */
    private static double seconds;

    /**
     * Uses linear filtering so the photo stays smooth when scaled up or down instead of showing
     * blocky texels.
     */
    private static final class SmoothTexture extends class_1043 {
        SmoothTexture(class_1011 image) {
            super(() -> "Velredex menu background", image);
            field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
        }
    }

    /**
     * Must run before any photo is drawn. A missing resource fails at requireNonNull with a
     * NullPointerException, which is not wrapped like the IOException below.
     */
    public static void registerClassic(class_1060 manager) {
        var names = MenuSelection.BACKGROUNDS.stream().map(value -> value + "_background").toArray(String[]::new);
        for (int i = 0; i < names.length; i++) {
            try (InputStream input = MenuBackdrop.class.getResourceAsStream("/assets/velredex/textures/ui/" + names[i] + ".png")) {
                class_1011 image = class_1011.method_4309(Objects.requireNonNull(input));
                // Only the fourth background gets BackgroundSoftening, and the softened pixels are
                // what get uploaded.
                if (i == 3) BackgroundSoftening.apply(image);
                class_2960 id = class_2960.method_60655("velredex", names[i]);
                // Width and height are captured here, before the image is handed to the texture.
                PHOTOS[i] = new Photo(id, image.method_4307(), image.method_4323());
                manager.method_4616(id, new SmoothTexture(image));
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot load menu background " + names[i], exception);
            }
        }
    }

    /**
     * With no config loaded yet, the backdrop counts as enabled.
     */
    public static boolean enabled() { return PixoClient.config() == null || PixoClient.on("background"); }
    /**
     * The sky is the default: it is used unless the "style" option is exactly "Scenery", and
     * always when no config exists.
     */
    public static boolean sky() { return enabled() && (PixoClient.config() == null || !PixoClient.text("background", "style").equals("Scenery")); }
    public static int selected() {
        var config = PixoClient.config();
        // If the profile's saved background is not in the list, indexOf gives -1, which is clamped
        // to 0 and used as the fallback index.
        return config == null ? 0 : MenuSelection.current(config.state("background"), MenuSelection.BACKGROUNDS, Math.max(0, MenuSelection.BACKGROUNDS.indexOf(config.profile().menuBackground)));
    }
    /**
     * Assumes a loaded config; it steps one place forward through the backgrounds allowed by the
     * "background" state.
     */
    public static int next(int value) { return MenuSelection.next(PixoClient.config().state("background"), MenuSelection.BACKGROUNDS, value, 1); }
    /**
     * Cycling makes sense only in photo mode with at least two selectable backgrounds.
     */
    public static boolean canCycle() { return enabled() && !sky() && MenuSelection.count(PixoClient.config().state("background"), MenuSelection.BACKGROUNDS) > 1; }
    public static void select(int value) {
        var config = PixoClient.config();
        if (config == null) return;
        String id = MenuSelection.BACKGROUNDS.get(MenuSelection.current(config.state("background"), MenuSelection.BACKGROUNDS, value));
        // Saves only on a real change, so selecting the current background again does no disk
        // write.
        if (!id.equals(config.profile().menuBackground)) { config.profile().menuBackground = id; PixoClient.saveAsync(null); }
    }

    public static void photo(class_332 g, int width, int height, int index, double pointerX, double pointerY, float offsetY) {
        photo(g, width, height, index, pointerX, pointerY, offsetY, 0f, 1f, false);
    }

    /**
     * The photo falls from above: with drop at 0 it is shifted up by 1.12 screen heights plus 2
     * pixels, which puts it fully off screen. With drop at 1 it rests at its normal place, while
     * tilt and depth supply rotation and scale and a shadow is drawn.
     */
    public static void fallingPhoto(class_332 g, int width, int height, TitleBackdropMotion motion, double seconds) {
        photo(g, width, height, motion.incoming(), motion.x(), motion.y(),
                (float) (-(height * 1.12 + 2.0) * (1.0 - motion.drop(seconds))), (float) motion.tilt(seconds), (float) motion.depth(seconds), true);
    }

    private static void photo(class_332 g, int width, int height, int index, double pointerX, double pointerY,
            float verticalOffset, float rotation, float scaleValue, boolean shadow) {
        // An out-of-range index falls back to the first photo; an unfilled slot draws nothing.
        Photo source = PHOTOS[index >= 0 && index < PHOTOS.length ? index : 0];
        if (source == null) return;
        // Cover scale with 12% overscan. For a 1920x1080 photo on a 960x540 screen, max(0.5, 0.5)
        // × 1.12 = 0.56, which draws it at 1075.2x604.8 and leaves margin for parallax.
        float scale = Math.max(width / (float) source.width(), height / (float) source.height()) * 1.12f;
        float textureWidth = source.width() * scale;
        float textureHeight = source.height() * scale;
        // Parallax per pointer unit is capped at 2.6% of the screen and at 42% of the overscan
        // margin. In the example above, min(24.96, 48.38) gives 24.96 pixels.
        float parallaxX = (float) (-pointerX * Math.min(width * 0.026, (textureWidth - width) * 0.42));
        float parallaxY = (float) (-pointerY * Math.min(height * 0.026, (textureHeight - height) * 0.42));
        g.method_51448().pushMatrix();
        // Translating to the screen center first makes the rotation and depth scale pivot there;
        // the later translate moves the texture's own center onto that point.
        g.method_51448().translate(width / 2f, height / 2f + verticalOffset);
        g.method_51448().rotate(rotation);
        g.method_51448().scale(scaleValue, scaleValue);
        g.method_51448().translate(-textureWidth / 2f + parallaxX, -textureHeight / 2f + parallaxY);
        // The shadow is drawn before the texture scale, so its 12 bands are one pose unit wide
        // each and hug the bottom and both sides of the drawn photo.
        if (shadow) {
            int shadowWidth = (int) Math.ceil(textureWidth);
            int shadowHeight = (int) Math.ceil(textureHeight);
            for (int band = 0; band < 12; band++) {
                // Alpha fades quadratically from 38 at band 0 to 9 at band 6 and 0 at band 12
                // (exclusive), then moves to the top byte of a black color.
                int alpha = (int) (38.0 * Math.pow(1f - band / 12f, 2.0)) << 24;
                g.method_25294(-band, shadowHeight + band, shadowWidth + band, shadowHeight + band + 1, alpha);
                g.method_25294(-band - 1, 4, -band, shadowHeight + band, alpha);
                g.method_25294(shadowWidth + band, 4, shadowWidth + band + 1, shadowHeight + band, alpha);
            }
        }
        // The texture is drawn at its native size under this scale, so it fills textureWidth x
        // textureHeight.
        g.method_51448().scale(scale, scale);
        g.method_25302(class_10799.field_56883, source.id(), 0, 0, 0f, 0f, source.width(), source.height(),
                source.width(), source.height(), source.width(), source.height());
        g.method_51448().popMatrix();
    }

    public static void tint(class_332 g, int width, int height) {
        g.method_25294(0, 0, width, height, 0x33100d18);
    }

    /**
     * Called once per frame. Deltas are capped at 0.1 s so a stall cannot make the animation jump.
     * previous is updated even while paused, so resuming does not add the paused time.
     */
    public static double time() {
        long now = System.nanoTime();
        ClientConfig config = PixoClient.config();
        // The backdrop only advances while animations and the animated background are both enabled.
        boolean playing = config == null || (config.profile().animations && config.profile().animatedBackground);
        if (previous != 0 && playing) seconds += Math.min(0.1, (now - previous) / 1_000_000_000.0);
        previous = now;
        return seconds;
    }

    /**
     * Fits a 320x240 reference layout, clamped to 0.05..1. For 640x360, min(2, 1.5) is capped at
     * 1; for 160x240 it gives 0.5.
     */
    public static float scale(int width, int height) { return Math.max(0.05f, Math.min(1f, Math.min(width / 320f, height / 240f))); }

    public static void render(class_332 g, int width, int height, double t) {
        // Branch order matters: the sky wins over everything, then the classic photo theme, and
        // only then the generated scene.
        if (sky()) { VioletSky.render(g, width, height, t); return; }
        if (UiTheme.classic() && enabled()) {
            photo(g, width, height, selected(), 0, 0, 0);
            tint(g, width, height);
            return;
        }
        // The gradient is drawn even when the backdrop is disabled; only the stars and skyline are
        // skipped.
        g.method_25296(0, 0, width, height, 0xff080610, 0xff1b0c2c);
        if (!enabled()) return;
        for (int i = 0; i < 64; i++) {
            double speed = t * ((i % 3) + 1) * 0.65;
            // Each star drifts right at 0.65, 1.3 or 1.95 pixels per second, depending on i mod 3,
            // and wraps at the screen width. Math.max(1, ...) avoids a modulo by zero on empty
            // sizes.
            int x = (int) ((i * 173L + 71 + speed) % Math.max(1, width));
            // Vertical positions are fixed and kept within the top height-55 rows.
            int y = Math.floorMod(i * 89 + 17, Math.max(1, height - 55));
            int size = i % 7 == 0 ? 2 : 1;
            // Twinkle alpha swings between 35 and 165, each star with its own phase.
            int alpha = (int) (100 + 65 * Math.sin(t * .7 + i * 1.8));
            int color = i % 5 == 0 ? 0x00fbf8ff : 0x00b991e2;
            g.method_25294(x, y, x + size, y + size, (alpha << 24) | color);
        }
        for (int layer = 0; layer < 2; layer++) {
            int tile = layer == 0 ? 24 : 16;
            int offset = (int) (t * (layer == 0 ? 1.3 : 2.4));
            // start counts the whole tiles scrolled so far, so worldX ties each column's height to
            // the scrolling world rather than to a screen slot, and columns keep their shape as
            // they slide.
            int start = offset / tile;
            // Running from -1 to one tile past the width covers the partly visible tiles at both
            // edges.
            for (int i = -1; i <= width / tile + 1; i++) {
                int worldX = i + start;
                int x = i * tile - (offset % tile);
                // Back columns are 14 to 81 pixels tall and front columns 14 to 50, a
                // pseudo-random pattern from the multiply and modulo.
                int column = Math.floorMod(worldX * 37 + layer * 19, layer == 0 ? 68 : 37);
                int h = 14 + column;
                int top = height - h;
                int top1 = layer == 0 ? 0xff21132f : 0xff120b1d;
                int top2 = layer == 0 ? 0xff42205a : 0xff52207c;
                g.method_25294(x, top, x + tile, height, top1);
                g.method_25294(x, top, x + tile, top + 1, top2);
                // Every fifth front column gets a small 2x2 lit square.
                if (layer == 1 && Math.floorMod(worldX, 5) == 0) g.method_25294(x + 4, top + 6, x + 6, top + 8, 0x886e4393);
            }
        }
    }

    private MenuBackdrop() {}
}
