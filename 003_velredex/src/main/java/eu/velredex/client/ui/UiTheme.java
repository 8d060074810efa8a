/*
 * Animates the light/dark palette and draws the themed window, button, toggle and slider shapes.
 * dark() reads a temporary preview design if one is set, and otherwise the profile's darkMode.
 * advance eases a shared amount toward 1 for dark or 0 for light over 260 ms, and color(dark,
 * light) passes that amount to MenuEffects.mix. sync writes the mixed colours into PixelStyle's
 * static fields, so those fields change only when sync is called; the drawing helpers call color
 * directly.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class UiTheme
{
    private static String preview;
    private static boolean initialized;
    private static boolean targetDark;
    /**
     * The nanoTime at which the current transition began.
     */
    private static long changed;
    /**
     * The amount value the current transition started from.
     */
    private static float from;
    private static float amount;

    public static int color(final int dark, final int light)
    {
        return MenuEffects.mix(light, dark, amount);
    }

    /**
     * The first call snaps to the target with no animation. After that, amount runs from from
     * toward the target over 260 ms; 130 ms in, ease receives 0.5. A flip of the target restarts
     * the transition from the current amount, so reversing midway does not jump. With animation
     * off, amount snaps straight to 1 or 0.
     */
    private static void advance()
    {
        final long now = System.nanoTime();
        final boolean target = dark();
        if (!initialized)
        {
            initialized = true;
            targetDark = target;
            from = amount = target ? 1.0f : 0.0f;
            changed = now;
        }
        final float t = Transition.ease((now - changed) / 260_000_000f);
        // This uses the previous target, because the check below runs afterwards, so a change of
        // target shows from the next call on.
        amount = from + ((targetDark ? 1 : 0) - from) * t;
        if (target != targetDark)
        {
            from = amount;
            targetDark = target;
            changed = now;
        }
        if (!MenuEffects.animated()) amount = from = target ? 1.0f : 0.0f;
    }

    public static boolean classic()
    {
        // Always returns true.
        return true;
    }

    public static boolean dark()
    {
        // Only the preview string "Dark" counts as dark; "Classic" or any other preview value is
        // light, and so is a missing config.
        return preview != null
            ? preview.equals("Dark")
            : PixoClient.config() != null && PixoClient.config().profile().darkMode;
    }

    public static void preview(final String design)
    {
        preview = design;
        // Runs advance at once, which starts an animated transition rather than swapping the
        // colours on the spot.
        sync();
    }

    public static void endPreview()
    {
        preview = null;
        sync();
    }

    public static void sync()
    {
        advance();
        // In each pair the first colour is the dark one and the second the light one.
        PixelStyle.BG = color(0xFF242424, 0xFFD7D7D7);
        PixelStyle.PANEL = color(0xFF1D1D1D, 0xFFC8C8C8);
        PixelStyle.SURFACE = color(0xFF353535, 0xFFE6E6E6);
        PixelStyle.LINE = color(0xFF171717, 0xFF696969);
        PixelStyle.WHITE = color(0xFFFBF8FF, 0xFF252529);
        PixelStyle.MUTED = color(0xFFBABABB, 0xFF535359);
        PixelStyle.GOLD = color(0xFFC38AFF, 0xFF720AC1);
    }

    public static int heading()
    {
        return PixelStyle.WHITE;
    }

    public static void bevel(final class_332 graphics, final int x, final int y, final int width, final int height, final int face, final int top, final int bottom, final int dark)
    {
        // On the dark side, highlight and shadow come from the face mixed with white at 0.14 and
        // with black at 0.34, and the outline is 0xFF101010. The light side uses the top, bottom
        // and dark values passed in.
        final int highlight = color(MenuEffects.mix(face, 0xFFFFFFFF, 0.14f), top);
        final int shadow = color(MenuEffects.mix(face, 0xFF000000, 0.34f), bottom);
        final int outline = color(0xFF101010, dark);
        PixelGeometry.bevel(graphics, x, y, width, height, face, highlight, shadow, outline);
    }

    public static void window(final class_332 graphics, final int x, final int y, final int width, final int height)
    {
        if (PixoClient.config() != null && PixoClient.config().profile().windowShadow)
        {
            // Draws eight one-pixel rings shifted 3 pixels down. Alpha is 4 + (8 - spread) * 3, so
            // the outer ring (spread 8) gets 4 and the inner ring (spread 1) gets 25.
            for (int spread = 8; spread >= 1; spread--)
            {
                final int l = x - spread;
                final int r = x + width + spread;
                final int t = y - spread + 3;
                final int b = y + height + spread + 3;
                // Only the alpha byte is set, so the shadow is black.
                final int shadow = (4 + (8 - spread) * 3) << 24;
                graphics.method_25294(l, t, r, t + 1, shadow);
                graphics.method_25294(l, b - 1, r, b, shadow);
                graphics.method_25294(l, t + 1, l + 1, b - 1, shadow);
                graphics.method_25294(r - 1, t + 1, r, b - 1, shadow);
            }
        }
        PixelStyle.box(graphics, x, y, width, height, PixelStyle.BG, PixelStyle.LINE);
        // The title bar covers the top 35 pixels of the window.
        bevel(graphics, x, y, width, 35, color(0xFF393939, 0xFFE0E0E0), color(0xFF51545B, 0xFFFFFFFF),
            0xFF8A8B8D, 0xFF111111);
        graphics.method_25294(x + 2, y + height - 3, x + width - 2, y + height - 1, color(0xFF151515, 0xFF969696));
    }

    public static void button(final class_332 graphics, final int x, final int y, final int width, final int height, final boolean primary, final boolean hover, final boolean enabled)
    {
        // The hover key combines the identity of field_1755 with x and y. The animation state is
        // therefore separate for each screen, but shared by two buttons at the same position on
        // one screen.
        button(graphics, x, y, width, height, primary, hover, enabled, MenuEffects.hover(
            "button:" + System.identityHashCode(class_310.method_1551().field_1755) + ":" + x + ":" + y, hover));
    }

    public static void button(final class_332 graphics, final int x, final int y, final int width, final int height, final boolean primary, final boolean hover, final boolean enabled, final float hoverAmount)
    {
        // A pressed button is drawn one pixel lower and one pixel shorter, so its bottom edge
        // stays put.
        final boolean pressed = enabled && hover && class_310.method_1551().field_1729.method_1608();
        final int drawY = pressed ? y + 1 : y;
        final int drawHeight = pressed ? height - 1 : height;
        final float blend = Math.max(0.0f, Math.min(1.0f, hoverAmount));
        // Disabled faces ignore hover; enabled faces blend toward 0xFF9124EE by the clamped hover
        // amount.
        final int face = !enabled
            ? (primary ? color(0xFF4D227B, 0xFF9E66D2) : color(0xFF2C2C2C, 0xFFBBBBBB))
            : MenuEffects.mix(primary ? 0xFF7505ED : color(0xFF494949, 0xFFD3D3D3), 0xFF9124EE, blend);
        // For primary buttons both ends of the mix are equal, so only the edges of secondary
        // buttons change with hover.
        final int top = MenuEffects.mix(primary ? 0xFFA84DFF : 0xFFF4F4F4, 0xFFA84DFF, blend);
        final int bottom = MenuEffects.mix(primary ? 0xFF35029C : 0xFF888888, 0xFF35029C, blend);
        bevel(graphics, x, drawY, width, drawHeight, face, top, bottom, 0xFF111111);
    }

    public static int buttonText(final boolean primary, final boolean enabled)
    {
        return !enabled ? (primary ? 0xFFE6D8F5 : color(0xFFAAAAAA, 0xFF535359))
            : primary ? 0xFFFFFFFF : PixelStyle.WHITE;
    }

    public static int buttonText(final boolean primary, final boolean enabled, final float hover)
    {
        // Hover blends the text toward the primary colour for the same enabled state.
        return MenuEffects.mix(buttonText(primary, enabled), buttonText(true, enabled), hover);
    }

    public static void toggle(final class_332 graphics, final int x, final int y, final int width, final int height, final float value, final boolean hover)
    {
        final float t = Math.max(0.0f, Math.min(1.0f, value));
        final int outline = 0xFF17121E;
        final int face = MenuEffects.mix(color(0xFF555555, 0xFF78797D), 0xFF7505ED, t);
        bevel(graphics, x, y, width, height + 1, face, MenuEffects.mix(0xFF9B9CA0, 0xFFAE63FF, t), MenuEffects.mix(0xFF56575B, 0xFF4905A0, t), outline);
        graphics.method_25294(x + width - 2, y + 2, x + width - 1, y + height - 2, face);
        // The marks are 5 pixels tall and centred vertically: height 12 gives markY = y + 3.
        final int markY = y + (height - 5) / 2;
        // A one-pixel bar at a quarter of the width and a small hollow square at three quarters
        // mark the two states.
        final int left = x + width / 4;
        final int right = x + (width * 3) / 4;
        graphics.method_25294(left, markY, left + 1, markY + 5, 0xFFFFFFFF);
        graphics.method_25294(right - 1, markY, right + 2, markY + 1, 0xFF303134);
        graphics.method_25294(right - 1, markY + 4, right + 2, markY + 5, 0xFF303134);
        graphics.method_25294(right - 2, markY + 1, right - 1, markY + 4, 0xFF303134);
        graphics.method_25294(right + 2, markY + 1, right + 3, markY + 4, 0xFF303134);
        // The square knob is two pixels taller than the track and starts one pixel above it. With
        // width 30 and height 12 the knob is 14 wide, and t = 0.5 puts it at x + 8.
        final int knob = height + 2;
        final int knobX = x + Math.round(t * (width - knob));
        bevel(graphics, knobX, y - 1, knob, knob, color(0xFFBDBDBD, 0xFFE5E5E9), 0xFFFFFFFF, 0xFF919198, outline);
        graphics.method_25294(knobX + knob - 2, y + 1, knobX + knob - 1, y + knob - 3, color(0xFFC6C6C6, 0xFFFFFFFF));
        if (hover) graphics.method_25294(knobX + 2, y + 1, knobX + knob - 2, y + knob - 4, color(0xFFE0E0E0, 0xFFCBCDD5));
    }

    public static void sliderHandle(final class_332 graphics, final int x, final int y, final int width, final int height, final boolean hover)
    {
        // Uses the same face, highlight and outline colours as the toggle knob.
        bevel(graphics, x, y, width, height, color(0xFFBDBDBD, 0xFFE5E5E9), 0xFFFFFFFF,
            0xFF919198, 0xFF17121E);
        graphics.method_25294(x + width - 2, y + 2, x + width - 1, y + height - 3, color(0xFFC6C6C6, 0xFFFFFFFF));
        if (hover) graphics.method_25294(x + 2, y + 2, x + width - 2, y + height - 3, color(0xFFE0E0E0, 0xFFCBCDD5));
    }

    private UiTheme()
    {
    }
}
