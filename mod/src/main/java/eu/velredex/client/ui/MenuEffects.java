/*
 * Gates fancy styling, hover fades and menu blur on the client config, and holds the per-frame
 * state they share. frame() must run once per frame before blur(): it clears the
 * one-blur-per-frame claim, plays open and close sounds when a container screen appears or goes
 * away, and moves the blur fade toward shown or hidden. hover() keeps one Transition per key so
 * each control fades on its own, and mix() blends ARGB colours by such fade values.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.chat.ChatSettingsScreen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Central gates and clocks for menu effects. */
public final class MenuEffects {
    /**
     * Set by blur() and cleared by frame(), which limits the blur to one per frame.
     */
    private static boolean blurred;
    /**
     * Screen from the previous frame, used to detect a change of screen.
     */
    private static Screen screen;
    private static final Transition BLUR = new Transition(240L);
    private static float blurAmount;
    /**
     * Passed to the blur fade on each update: 240 ms under a PixelScreen, otherwise 120 ms, kept
     * from the last non-null screen.
     */
    private static long blurMillis = 120L;

    /** Whether fancy styling applies to the current screen; chat screens never get it. */
    public static boolean fancy() {
        Screen current = Minecraft.getInstance().screen;
        // Container screens are gated by the "containers" option and all other screens by "menus".
        return !(current instanceof ChatScreen)
                && fancy(current instanceof AbstractContainerScreen ? "containers" : "menus");
    }

    /** Chat is always excluded from fancy styling. */
    public static boolean fancy(String feature) {
        // Requires a loaded config, fancy_gui switched on, and the feature's own flag.
        return !feature.equals("chat") && PixoClient.config() != null
                && PixoClient.on("fancy_gui") && PixoClient.bool("fancy_gui", feature);
    }

    public static boolean animated() {
        return PixoClient.config() != null && PixoClient.config().profile().animations;
    }

    public static boolean hoverAnimated() {
        return animated() && PixoClient.config().profile().hoverFade;
    }

    private static final Map<String, Transition> HOVERS = new HashMap<>();

    /** Retained per control so releasing the pointer fades instead of snapping. */
    public static float hover(String key, boolean over) {
        // Past 2048 keys the whole map is dropped, so fades in progress restart as new
        // Transitions.
        if (HOVERS.size() > 2048) HOVERS.clear(); // bounded memory
        return HOVERS.computeIfAbsent(key, k -> new Transition(160L))
                .update(over, System.nanoTime(), hoverAnimated());
    }

    /** Called once per frame; resets the blur claim and updates the blur fade. */
    public static void frame() {
        blurred = false;
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        // Left unchanged when no screen is open, so closing uses the last duration.
        if (current != null) blurMillis = current instanceof PixelScreen ? 240L : 120L;
        if (current != screen) {
            // Entering a container plays the open sound; leaving one for any other screen, or
            // none, plays the close sound.
            if (current instanceof AbstractContainerScreen) UiSounds.open();
            else if (screen instanceof AbstractContainerScreen) UiSounds.close();
            screen = current;
        }
        // In these cases the fade is reset at once instead of fading out.
        if (mc.level == null || current instanceof ChatScreen
                || current instanceof CrosshairPreviewScreen
                || PixoClient.config() == null || !PixoClient.config().profile().menuBlur) {
            BLUR.reset();
            blurAmount = 0.0F;
            return;
        }
        // A PixelScreen or ChatSettingsScreen that is closing counts as hidden, so the blur fades
        // out during its close.
        boolean visible = current != null
                && (!(current instanceof PixelScreen pixel) || !pixel.isClosing())
                && (!(current instanceof ChatSettingsScreen chat) || !chat.isClosing());
        blurAmount = BLUR.update(visible, System.nanoTime(), animated(), blurMillis);
    }

    public static float blurAmount() {
        return blurAmount;
    }

    /** Applies the blur at most once per frame; later requests are ignored. */
    public static void blur(GuiGraphicsExtractor g, float tick) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped once claimed this frame, when the fade is near zero, outside a world, or in
        // chat.
        if (blurred || blurAmount <= 0.001F || mc.level == null || mc.screen instanceof ChatScreen) return;
        blurred = true;
        g.blurBeforeThisStratum();
    }

    public static int mix(int a, int b, float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        int out = 0;
        // Each of the four bytes is interpolated separately and truncated; for example, bytes 0x00
        // and 0xFF at t=0.5 give 127.5, which becomes 0x7F.
        for (int shift = 0; shift <= 24; shift += 8) {
            out |= (int) (((a >>> shift) & 0xFF) * (1.0F - t)
                    + ((b >>> shift) & 0xFF) * t) << shift;
        }
        return out;
    }

    private MenuEffects() {
    }
}
