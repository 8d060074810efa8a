/*
 * Draws the main-menu background in one of three ways, chosen by render() on each frame. It shows
 * a sky animation handed to VioletSky, a full-screen photo with a tint under the classic theme, or
 * a gradient with drifting stars and two scrolling skyline layers. registerClassic must run first:
 * it loads each photo into the texture manager and records its size in PHOTOS, and until then
 * photo() draws nothing. The selection helpers read and write the "background" config state
 * through MenuSelection, and time() keeps a shared clock that only advances while the profile
 * allows animation.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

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

/** Shared main-menu backdrop. */
public final class MenuBackdrop {
    /**
     * Texture id plus the pixel size of the source image, so cover scaling needs no texture query.
     */
    private record Photo(Identifier id, int width, int height) {
    }

    /**
     * Indexed the same way as MenuSelection.BACKGROUNDS; a slot stays null until registerClassic
     * has filled it.
     */
    private static final Photo[] PHOTOS = new Photo[TitleBackdropMotion.BACKGROUND_COUNT];
    /**
     * nanoTime of the last time() call; 0 means there has been no call yet, so the first call adds
     * nothing.
     */
    private static long previous;
    /**
     * Animation seconds returned by time(); they stop growing while animation is off, so the scene
     * freezes instead of jumping ahead.
     */
    private static double seconds;

    /**
     * Samples with linear filtering and clamp-to-edge, so scaled photos stay smooth and their
     * edges do not wrap.
     */
    private static final class SmoothTexture extends DynamicTexture {
        SmoothTexture(NativeImage image) {
            super(() -> "Velredex menu background", image);
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }

    public static void registerClassic(TextureManager manager) {
        // Each background name maps to the resource "<name>_background.png" and to a texture id
        // with the same path.
        var names = MenuSelection.BACKGROUNDS.stream().map(name -> name + "_background").toArray(String[]::new);
        for (int i = 0; i < names.length; i++) {
            try (InputStream input = MenuBackdrop.class.getResourceAsStream(
                    "/assets/velredex/textures/ui/" + names[i] + ".png")) {
                // A missing resource gives a null stream, so requireNonNull throws a
                // NullPointerException rather than the IllegalStateException below.
                NativeImage image = NativeImage.read(Objects.requireNonNull(input));
                // Only the background at index 3 goes through BackgroundSoftening before upload.
                if (i == 3) {
                    BackgroundSoftening.apply(image);
                }
                Identifier id = Identifier.fromNamespaceAndPath("velredex", names[i]);
                // The size is recorded here because photo() scales from these dimensions.
                PHOTOS[i] = new Photo(id, image.getWidth(), image.getHeight());
                manager.register(id, new SmoothTexture(image));
            } catch (IOException e) {
                // The read failure is rethrown unchecked, so the backgrounds after the failing one
                // are not registered.
                throw new IllegalStateException("Cannot load menu background " + names[i], e);
            }
        }
    }

    public static boolean enabled() {
        // With no config loaded yet, the backdrop counts as enabled.
        return PixoClient.config() == null || PixoClient.on("background");
    }

    public static boolean sky() {
        // Sky mode applies whenever the style is anything other than "Scenery", and also when
        // there is no config.
        return enabled() && (PixoClient.config() == null || !PixoClient.text("background", "style").equals("Scenery"));
    }

    public static int selected() {
        var c = PixoClient.config();
        // An unknown saved name gives indexOf -1, which is clamped to 0, and MenuSelection.current
        // then resolves it against the "background" state; with no config the result is 0.
        return c == null ? 0 : MenuSelection.current(c.state("background"), MenuSelection.BACKGROUNDS,
                Math.max(0, MenuSelection.BACKGROUNDS.indexOf(c.profile().menuBackground)));
    }

    public static int next(int current) {
        // Unlike selected(), this requires a loaded config.
        return MenuSelection.next(PixoClient.config().state("background"), MenuSelection.BACKGROUNDS, current, 1);
    }

    public static boolean canCycle() {
        // Cycling needs photo mode (enabled and not sky) and more than one background counted in
        // the current state.
        return enabled() && !sky()
                && MenuSelection.count(PixoClient.config().state("background"), MenuSelection.BACKGROUNDS) > 1;
    }

    public static void select(int index) {
        var config = PixoClient.config();
        if (config == null) {
            return;
        }
        // The index is resolved through MenuSelection.current first, so the stored name is
        // whatever that call returns, not the raw index.
        String name = MenuSelection.BACKGROUNDS.get(MenuSelection.current(
                config.state("background"), MenuSelection.BACKGROUNDS, index));
        // Only a changed name triggers a save, so picking the current photo again writes nothing.
        if (!name.equals(config.profile().menuBackground)) {
            config.profile().menuBackground = name;
            PixoClient.saveAsync(null);
        }
    }

    public static void photo(GuiGraphicsExtractor g, int width, int height, int index,
            double pointerX, double pointerY, float offsetY) {
        photo(g, width, height, index, pointerX, pointerY, offsetY, 0.0F, 1.0F, false);
    }

    /** Draws the incoming photo as it drops into place, with tilt, depth and a shadow. */
    public static void fallingPhoto(GuiGraphicsExtractor g, int width, int height,
            TitleBackdropMotion motion, double now) {
        // The offset is -(height*1.12+2)*(1-drop): with height 240, drop 0 gives -270.8 (fully
        // above the screen), drop 0.5 gives -135.4, and drop 1 gives 0 (at rest).
        photo(g, width, height, motion.incoming(), motion.x(), motion.y(),
                (float) (-(height * 1.12 + 2.0) * (1.0 - motion.drop(now))),
                (float) motion.tilt(now), (float) motion.depth(now), true);
    }

    private static void photo(GuiGraphicsExtractor g, int width, int height, int index,
            double pointerX, double pointerY, float offsetY, float tilt, float depth, boolean shadow) {
        // Out-of-range indices fall back to photo 0, and an unregistered slot draws nothing.
        Photo photo = PHOTOS[index >= 0 && index < PHOTOS.length ? index : 0];
        if (photo == null) {
            return;
        }
        // Covers both dimensions, then enlarges by 12% to leave room for parallax; for example, a
        // 1920x1080 photo on a 480x270 screen gets 0.25*1.12=0.28 and becomes 537.6x302.4.
        float cover = Math.max((float) width / photo.width(), (float) height / photo.height()) * 1.12F;
        float w = photo.width() * cover;
        float h = photo.height() * cover;
        // The shift is the pointer value times the smaller of 2.6% of the screen and 42% of the
        // overscan; in the example above that is min(12.48, 24.19)=12.48, so pointer values within
        // -1..1 stay inside the half-overscan margin.
        float dx = (float) (-pointerX * Math.min(width * 0.026, (w - width) * 0.42));
        float dy = (float) (-pointerY * Math.min(height * 0.026, (h - height) * 0.42));
        // The steps apply in order: centre plus drop offset, tilt, depth scale, then move the
        // photo's centre onto the origin with the parallax shift.
        g.pose().pushMatrix();
        g.pose().translate(width / 2.0F, height / 2.0F + offsetY);
        g.pose().rotate(tilt);
        g.pose().scale(depth, depth);
        g.pose().translate(-w / 2.0F + dx, -h / 2.0F + dy);
        // The shadow is drawn in depth-scaled space where the photo spans 0..w and 0..h, before
        // the cover scale is applied.
        if (shadow) {
            int right = (int) Math.ceil(w), bottom = (int) Math.ceil(h);
            for (int i = 0; i < 12; i++) {
                // Only the alpha byte is set, so the shadow is black, and it fades quadratically
                // from 38 for the inner band; at i=6 the alpha is 38*0.25, truncated to 9.
                int color = (int) (38.0 * Math.pow(1.0F - (float) i / 12.0F, 2.0)) << 24;
                g.fill(-i, bottom + i, right + i, bottom + i + 1, color);
                // The side bands start 4 pixels below the top edge and grow outward by one pixel
                // per step, like the bottom band.
                g.fill(-i - 1, 4, -i, bottom + i, color);
                g.fill(right + i, 4, right + i + 1, bottom + i, color);
            }
        }
        // After the cover scale, the blit works in the photo's own pixels and draws the whole
        // texture at its natural size.
        g.pose().scale(cover, cover);
        g.blit(RenderPipelines.GUI_TEXTURED, photo.id(), 0, 0, 0.0F, 0.0F,
                photo.width(), photo.height(), photo.width(), photo.height(), photo.width(), photo.height());
        g.pose().popMatrix();
    }

    /** Darkens the screen with a translucent wash. */
    public static void tint(GuiGraphicsExtractor g, int width, int height) {
        // An alpha of 0x33 gives about 20% opacity.
        g.fill(0, 0, width, height, 0x33100D18);
    }

    public static double time() {
        long now = System.nanoTime();
        var config = PixoClient.config();
        boolean animate = config == null
                || (config.profile().animations && config.profile().animatedBackground);
        if (previous != 0L && animate) {
            // Each frame adds at most 0.1 s, so a stall moves the clock only a little.
            seconds += Math.min(0.1, (now - previous) / 1_000_000_000.0);
        }
        // previous updates even while paused, so resuming does not add the paused time.
        previous = now;
        return seconds;
    }

    public static float scale(int width, int height) {
        // Fraction of a 320x240 reference, capped at 1 and floored at 0.05; for example, 480x180
        // gives min(1.5, 0.75)=0.75.
        return Math.max(0.05F, Math.min(1.0F, Math.min(width / 320.0F, height / 240.0F)));
    }

    public static void render(GuiGraphicsExtractor g, int width, int height, double time) {
        if (sky()) {
            VioletSky.render(g, width, height, time);
            return;
        }
        if (UiTheme.classic() && enabled()) {
            // The classic theme shows the selected photo with no parallax.
            photo(g, width, height, selected(), 0.0, 0.0, 0.0F);
            tint(g, width, height);
            return;
        }

        // The gradient is drawn even when the backdrop is disabled, which leaves a plain
        // background.
        g.fillGradient(0, 0, width, height, 0xFF080610, 0xFF1B0C2C);
        if (!enabled()) {
            return;
        }

        // Pixel stars drift sideways at three speeds.
        for (int i = 0; i < 64; i++) {
            // i%3 picks a speed of 0.65, 1.3 or 1.95 units per second.
            double drift = time * (i % 3 + 1) * 0.65;
            // Math.max(1, ...) avoids a modulo by zero on an empty screen; y keeps stars above the
            // bottom 55 rows.
            int x = (int) ((i * 173L + 71L + drift) % Math.max(1, width));
            int y = Math.floorMod(i * 89 + 17, Math.max(1, height - 55));
            int size = i % 7 == 0 ? 2 : 1;
            // Alpha oscillates between 35 and 165.
            int alpha = (int) (100 + 65 * Math.sin(time * 0.7 + i * 1.8));
            int rgb = i % 5 == 0 ? 0xFBF8FF : 0xB991E2;
            g.fill(x, y, x + size, y + size, (alpha << 24) | rgb);
        }

        // Two scrolling skyline layers; the far one uses wider cells and moves slower.
        for (int layer = 0; layer < 2; layer++) {
            int cell = layer == 0 ? 24 : 16;
            // Layer 0 uses 24-pixel cells at 1.3 pixels per second; layer 1 uses 16-pixel cells at
            // 2.4.
            int offset = (int) (time * (layer == 0 ? 1.3 : 2.4));
            // Adding start to i gives a world index, so each building keeps its height as the
            // strip scrolls.
            int start = offset / cell;
            // One extra cell on each side covers the partly visible cells at both edges.
            for (int i = -1; i <= width / cell + 1; i++) {
                int world = i + start;
                int x = i * cell - offset % cell;
                // Heights range from 14 to 81 for layer 0 and from 14 to 50 for layer 1.
                int high = 14 + Math.floorMod(world * 37 + layer * 19, layer == 0 ? 68 : 37);
                int top = height - high;
                int mass = layer == 0 ? 0xFF21132F : 0xFF120B1D;
                g.fill(x, top, x + cell, height, mass);
                g.fill(x, top, x + cell, top + 1, layer == 0 ? 0xFF42205A : 0xFF52207C);
                // Every fifth building in layer 1 gets a 2x2 lit window.
                if (layer == 1 && Math.floorMod(world, 5) == 0) {
                    g.fill(x + 4, top + 6, x + 6, top + 8, 0x886E4393);
                }
            }
        }
    }

    private MenuBackdrop() {
    }
}
