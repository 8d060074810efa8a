/*
 * Loads the classic menu photos into textures once and draws one of three main-menu backdrops each
 * frame, based on the profile settings: the live sky painter, a photo scaled to cover the screen
 * with a tint, or a gradient with drifting dots and scrolling column layers. registerClassic must
 * run before any photo is drawn, because drawing skips slots that are still empty. time() keeps
 * one shared clock that only advances while animations are on, and callers pass its value to
 * render as t.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.MenuSelection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** Main-menu scenery selected by profile. Violet Sky is drawn by the live painter instead of a photo. */
public final class MenuBackdrop {
    private record Photo(Identifier id, int width, int height) {}
    /**
     * Filled by registerClassic in the order of MenuSelection.BACKGROUNDS; a slot left null is
     * drawn as nothing.
     */
    private static final Photo[] PHOTOS = new Photo[TitleBackdropMotion.BACKGROUND_COUNT];
    /**
     * previous holds the last nanoTime sample, with 0 meaning no sample yet, and seconds is the
     * animation clock; only time() changes them.
     */
    private static long previous; private static double seconds;
    /** Menu art sampled with linear filtering so scaled scenery stays soft. */
    private static final class SmoothTexture extends DynamicTexture {
        SmoothTexture(NativeImage image) {
            super(() -> "Velredex menu background", image);
            // Clamp-to-edge with linear filtering, so the borders of the enlarged photo do not
            // wrap and pixels blend when scaled.
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }

    public static void registerClassic(TextureManager manager) {
        String[] names = MenuSelection.BACKGROUNDS.stream().map(name -> name + "_background").toArray(String[]::new);
        for (int index = 0; index < names.length; index++) {
            // A missing resource makes requireNonNull throw NullPointerException, which the
            // IOException handler does not wrap.
            try (InputStream input = MenuBackdrop.class.getResourceAsStream(
                    "/assets/velredex/textures/ui/" + names[index] + ".png")) {
                NativeImage image = NativeImage.read(Objects.requireNonNull(input));
                // Only the fourth background goes through BackgroundSoftening before upload.
                if (index == 3) BackgroundSoftening.apply(image);
                Identifier id = Identifier.fromNamespaceAndPath("velredex", names[index]);
                // The size is kept so photo() can compute the cover scale and blit bounds without
                // asking the texture.
                PHOTOS[index] = new Photo(id, image.getWidth(), image.getHeight());
                manager.register(id, new SmoothTexture(image));
            } catch (IOException cause) {
                throw new IllegalStateException("Cannot load menu background " + names[index], cause);
            }
        }
    }
    /**
     * With no config loaded yet, the backdrop counts as enabled.
     */
    public static boolean enabled() { return PixoClient.config() == null || PixoClient.on("background"); }
    public static boolean sky() { return enabled() && (PixoClient.config() == null || !PixoClient.text("background", "style").equals("Scenery")); }
    public static int selected() {
        ClientConfig config = PixoClient.config();
        // An unknown profile name gives indexOf -1, which becomes 0, before MenuSelection.current
        // resolves the index against the background state.
        return config == null ? 0 : MenuSelection.current(config.state("background"), MenuSelection.BACKGROUNDS,
                Math.max(0, MenuSelection.BACKGROUNDS.indexOf(config.profile().menuBackground)));
    }
    public static int next(int current) {
        // Unlike selected(), this assumes a config is loaded.
        return MenuSelection.next(PixoClient.config().state("background"), MenuSelection.BACKGROUNDS, current, 1);
    }
    public static boolean canCycle() {
        return enabled() && !sky() && MenuSelection.count(PixoClient.config().state("background"),
                MenuSelection.BACKGROUNDS) > 1;
    }

    public static void select(int index) {
        ClientConfig config = PixoClient.config();
        if (config == null) return;
        String name = MenuSelection.BACKGROUNDS.get(MenuSelection.current(config.state("background"),
                MenuSelection.BACKGROUNDS, index));
        // Returns early when the name is unchanged, so no save is written.
        if (name.equals(config.profile().menuBackground)) return;
        config.profile().menuBackground = name;
        PixoClient.saveAsync(null);
    }

    public static void photo(GuiGraphicsExtractor graphics, int width, int height, int index,
                             double horizontal, double vertical, float vertical_offset) {
        photo(graphics, width, height, index, horizontal, vertical, vertical_offset, 0f, 1f, false);
    }

    public static void fallingPhoto(GuiGraphicsExtractor g, int width, int height, TitleBackdropMotion motion, double now) {
        // At drop 0 the offset is -(height*1.12+2), for example -270.8 at height 240, which puts
        // the photo fully above the screen; at drop 1 it is 0.
        photo(g, width, height, motion.incoming(), motion.x(), motion.y(),
                (float) (-(height * 1.12 + 2.0) * (1.0 - motion.drop(now))), (float) motion.tilt(now),
                (float) motion.depth(now), true);
    }

    private static void photo(GuiGraphicsExtractor graphics, int width, int height, int index,
                              double horizontal, double vertical, float vertical_offset, float tilt,
                              float depth, boolean shadow) {
        // An out-of-range index falls back to slot 0.
        Photo photo = PHOTOS[index >= 0 && index < PHOTOS.length ? index : 0];
        if (photo == null) return;
        // Scales the photo to cover both screen axes, then 12% more to leave room for parallax; a
        // 1920x1080 photo on a 480x270 screen gives 0.25*1.12=0.28, so it is drawn at 537.6x302.4.
        float cover = Math.max((float) width / photo.width(), (float) height / photo.height()) * 1.12f;
        float scaled_width = photo.width() * cover, scaled_height = photo.height() * cover;
        // Parallax is capped at 2.6% of the screen or 42% of the overflow; at width 480 that is
        // min(12.48, 24.19)=12.48 pixels per unit of horizontal.
        float offset_x = (float) (-horizontal * Math.min(width * 0.026, (scaled_width - width) * 0.42));
        float offset_y = (float) (-vertical * Math.min(height * 0.026, (scaled_height - height) * 0.42));
        // The centre translate, rotation and depth scale come before the shift to the top-left
        // corner, so tilt and depth pivot on the screen centre.
        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2f, height / 2f + vertical_offset);
        graphics.pose().rotate(tilt);
        graphics.pose().scale(depth, depth);
        graphics.pose().translate(-scaled_width / 2f + offset_x, -scaled_height / 2f + offset_y);
        // The shadow is drawn in pre-cover space: 12 bands along the bottom and both sides,
        // starting 4 down; the alpha is 38*(1-shade/12)^2, so 38 at band 0 and 9 at band 6.
        if (shadow) {
            int right = (int) Math.ceil(scaled_width), bottom = (int) Math.ceil(scaled_height);
            for (int shade = 0; shade < 12; shade++) {
                int color = (int) (38 * Math.pow(1f - shade / 12f, 2)) << 24;
                graphics.fill(-shade, bottom + shade, right + shade, bottom + shade + 1, color);
                graphics.fill(-shade - 1, 4, -shade, bottom + shade, color);
                graphics.fill(right + shade, 4, right + shade + 1, bottom + shade, color);
            }
        }
        // Cover is applied after the shadow, so the blit can use the texture's own pixel size.
        graphics.pose().scale(cover, cover);
        graphics.blit(RenderPipelines.GUI_TEXTURED, photo.id(), 0, 0, 0f, 0f,
                photo.width(), photo.height(), photo.width(), photo.height(), photo.width(), photo.height());
        graphics.pose().popMatrix();
    }

    public static void tint(GuiGraphicsExtractor g, int width, int height) {
        g.fill(0, 0, width, height, 0x33100d18);
    }

    public static double time() {
        long now = System.nanoTime();
        ClientConfig config = PixoClient.config();
        boolean animate = config == null || (config.profile().animations && config.profile().animatedBackground);
        // Each step is capped at 0.1 s, so a stall does not make the clock jump; the first call
        // only records a sample, and while animation is off the clock stays put but previous keeps
        // updating, so there is no jump on resume.
        if (previous != 0 && animate) seconds += Math.min(.1, (now - previous) / 1_000_000_000.0);
        previous = now;
        return seconds;
    }
    /**
     * Scale relative to 320x240, clamped to 0.05..1; at 640x360, min(2, 1.5) gives 1.5, which
     * clamps to 1.
     */
    public static float scale(int w, int h) { return Math.max(.05f, Math.min(1f, Math.min(w / 320f, h / 240f))); }

    public static void render(GuiGraphicsExtractor g, int w, int h, double t) {
        // Checked in order: sky, then classic photo, then the painted scene; when disabled, only
        // the gradient is drawn.
        if (sky()) { VioletSky.render(g, w, h, t); return; }
        if (UiTheme.classic() && enabled()) {
            photo(g, w, h, selected(), 0, 0, 0);
            tint(g, w, h);
            return;
        }
        g.fillGradient(0, 0, w, h, 0xff080610, 0xff1b0c2c);
        if (!enabled()) {
            return;
        }
        for (int i = 0; i < 64; i++) {
            // Dots drift right at 0.65, 1.3 or 1.95 px/s by i%3 and wrap at the width; y stays
            // above the bottom 55 px, and Math.max(1, ...) guards tiny sizes.
            double drift = t * (1 + i % 3) * .65;
            int x = (int) ((i * 173L + 71 + drift) % Math.max(1, w));
            int y = Math.floorMod(i * 89 + 17, Math.max(1, h - 55));
            int size = i % 7 == 0 ? 2 : 1;
            // Alpha swings between 35 and 165.
            int star = (int) (100 + 65 * Math.sin(t * .7 + i * 1.8));
            int rgb = i % 5 == 0 ? 0xfbf8ff : 0xb991e2;
            g.fill(x, y, x + size, y + size, star << 24 | rgb);
        }
        for (int layer = 0; layer < 2; layer++) {
            // The back layer uses 24 px columns scrolling at 1.3 px/s and the front layer 16 px
            // columns at 2.4 px/s.
            int grid = layer == 0 ? 24 : 16, scroll = (int)(t * (layer == 0 ? 1.3 : 2.4));
            // start offsets the column index by the columns scrolled past, so each height stays
            // with its column while it moves.
            int start = scroll / grid;
            // Going from -1 to w/grid+1 covers partial columns at both edges.
            for (int i = -1; i <= w / grid + 1; i++) {
                int world = i + start, x = i * grid - scroll % grid;
                // Heights run from 14 to 81 on the back layer and 14 to 50 on the front.
                int high = 14 + Math.floorMod(world * 37 + layer * 19, layer == 0 ? 68 : 37);
                int top = h - high;
                g.fill(x, top, x + grid, h, layer == 0 ? 0xff21132f : 0xff120b1d);
                g.fill(x, top, x + grid, top + 1, layer == 0 ? 0xff42205a : 0xff52207c);
                if (layer == 1 && Math.floorMod(world, 5) == 0) g.fill(x + 4, top + 6, x + 6, top + 8, 0x886e4393);
            }
        }
    }

    private MenuBackdrop() {}
}
