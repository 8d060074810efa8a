/*
 * Shared per-frame UI effect state: whether fancy styling applies to the open screen, per-widget
 * hover fades, and a background blur that fades in and out with screens. frame() must run each
 * frame before blur(): it clears the once-per-frame guard, plays open and close sounds when the
 * screen changes, and advances the blur fade. mix blends packed ARGB colors for the faded values.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.chat.ChatSettingsScreen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;

public final class MenuEffects {
    public static boolean fancy() {
        // class_408 screens are never fancy. class_465 screens use the "containers" option and all
        // others use "menus".
        var screen = class_310.method_1551().field_1755;
        if (screen instanceof class_408) return false;
        return fancy(screen instanceof class_465<?> ? "containers" : "menus");
    }
    // Chat is never treated as fancy.
    public static boolean fancy(String scope) {
        if (scope.equals("chat")) return false;
        return PixoClient.config() != null && PixoClient.on("fancy_gui") && PixoClient.bool("fancy_gui", scope);
    }
    public static boolean animated() {
        return PixoClient.config() != null && PixoClient.config().profile().animations;
    }
    public static boolean hoverAnimated() {
        return animated() && PixoClient.config().profile().hoverFade;
    }
    private static final Map<String, Transition> HOVERS = new HashMap<>();
    /**
     * Returns the fade progress for one widget id. Each id gets its own 160 ms Transition, which
     * snaps instead of animating when hover fading is off.
     */
    public static float hover(String id, boolean over) {
        // The whole transition map is cleared once it grows past 2048 entries.
        if (HOVERS.size() > 2048) HOVERS.clear();
        return HOVERS.computeIfAbsent(id, value -> new Transition(160)).update(over, System.nanoTime(), hoverAnimated());
    }

    private static boolean blurred;
    /**
     * The last screen seen, compared each frame to detect opening and closing.
     */
    private static class_437 screen;
    private static final Transition BLUR = new Transition(240);
    private static float blurAmount;
    /**
     * Kept from the last non-null screen, so the fade-out after a screen closes uses that screen's
     * duration.
     */
    private static long blurMillis = 120;

    public static void frame() {
        // Reset every frame so blur() applies the effect at most once per frame.
        blurred = false;
        var client = class_310.method_1551();
        var current = client.field_1755;
        if (current != null) blurMillis = current instanceof PixelScreen ? 240 : 120;
        if (current != screen) {
            // Sounds fire only on a change: opening a class_465 screen, or leaving one for
            // anything else.
            if (current instanceof class_465<?>) UiSounds.open(); else if (screen instanceof class_465<?>) UiSounds.close();
            screen = current;
        }
        // Any of these conditions drops the blur instantly, with no fade.
        if (client.field_1687 == null || current instanceof class_408 || current instanceof CrosshairPreviewScreen || PixoClient.config() == null || !PixoClient.config().profile().menuBlur) {
            BLUR.reset();
            blurAmount = 0;
            return;
        }
        // Closing screens let the blur fade out.
        boolean active = current != null
                && (!(current instanceof PixelScreen pixel && pixel.isClosing()))
                && (!(current instanceof ChatSettingsScreen chat && chat.isClosing()));
        blurAmount = BLUR.update(active, System.nanoTime(), animated(), blurMillis);
    }
    public static float blurAmount() { return blurAmount; }
    public static void blur(class_332 g, float tick) {
        var client = class_310.method_1551();
        // Values at or below 0.001 are treated as no blur, which skips the cost once a fade-out is
        // effectively done.
        if (blurred || blurAmount <= 0.001f || client.field_1687 == null || client.field_1755 instanceof class_408) return;
        blurred = true;
        // Blur the frame so far; everything drawn afterwards stays sharp above the effect.
        g.method_71278();
    }

    /**
     * Interpolates each of the four bytes separately after clamping progress to 0..1, with
     * truncation. For example, mix(0xff000000, 0xffffffff, 0.5) gives 0xff7f7f7f.
     */
    public static int mix(int from, int to, float progress) {
        progress = Math.max(0, Math.min(1, progress));
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (from >>> shift) & 255;
            int b = (to >>> shift) & 255;
            result |= ((int) (a * (1 - progress) + b * progress)) << shift;
        }
        return result;
    }
    private MenuEffects() {}
}
