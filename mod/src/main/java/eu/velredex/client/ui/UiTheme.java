/*
 * Cross-fades the client palette between light and dark. advance moves amount from 0 (light) to 1
 * (dark) over 260 ms with smoothstep. sync then rewrites the shared PixelStyle colour fields, and
 * color blends a dark and a light value at that amount. A preview design name overrides the
 * profile's dark mode until endPreview. The drawing helpers build bevelled windows, buttons,
 * toggles and slider handles through bevel. Palette fields follow a theme change only when sync
 * runs.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class UiTheme {
  private static String preview;
  private static boolean initialized;
  private static boolean targetDark;
  private static long changed;
  private static float from;
  private static float amount;

  public static int color(int darkColor, int lightColor) {
    // The light colour is passed first and the dark one second, weighted by amount.
    return MenuEffects.mix(lightColor, darkColor, amount);
  }

  private static void advance() {
    long now = System.nanoTime();
    boolean target = dark();
    // The first call snaps to the current theme instead of fading from light.
    if (!initialized) {
      initialized = true;
      targetDark = target;
      amount = from = target ? 1 : 0;
      changed = now;
    }
    // Progress is taken before the target check, so a change this frame restarts the fade from the
    // value reached so far; 130 ms into a fade gives ease(0.5), halfway.
    float t = Transition.ease((now - changed) / 260_000_000f);
    amount = from + ((targetDark ? 1 : 0) - from) * t;
    if (target != targetDark) {
      from = amount;
      targetDark = target;
      changed = now;
    }
    // With animations off the palette snaps to the target.
    if (!MenuEffects.animated()) amount = from = target ? 1 : 0;
  }

  public static boolean classic() {
    return true;
  }

  public static boolean dark() {
    // A preview must equal "Dark" exactly; any other non-null name means light.
    return preview != null
        ? preview.equals("Dark")
        : PixoClient.config() != null && PixoClient.config().profile().darkMode;
  }

  public static void preview(String design) {
    preview = design;
    sync();
  }

  public static void endPreview() {
    preview = null;
    sync();
  }

  public static void sync() {
    advance();
    PixelStyle.BG = color(0xFF242424, 0xFFD7D7D7);
    PixelStyle.PANEL = color(0xFF1D1D1D, 0xFFC8C8C8);
    PixelStyle.SURFACE = color(0xFF353535, 0xFFE6E6E6);
    PixelStyle.LINE = color(0xFF171717, 0xFF696969);
    PixelStyle.WHITE = color(0xFFFBF8FF, 0xFF252529);
    PixelStyle.MUTED = color(0xFFBABABB, 0xFF535359);
    PixelStyle.GOLD = color(0xFFC38AFF, 0xFF720AC1);
  }

  public static int heading() {
    return PixelStyle.WHITE;
  }

  public static void bevel(
      GuiGraphicsExtractor g, int x, int y, int w, int h, int face, int top, int bottom, int edge) {
    // The dark-mode highlight and shadow come from the face mixed toward white by 0.14 and toward
    // black by 0.34; the passed colours serve light mode.
    top = color(MenuEffects.mix(face, 0xFFFFFFFF, 0.14f), top);
    bottom = color(MenuEffects.mix(face, 0xFF000000, 0.34f), bottom);
    edge = color(0xFF101010, edge);
    PixelGeometry.bevel(g, x, y, w, h, face, top, bottom, edge);
  }

  public static void window(GuiGraphicsExtractor g, int x, int y, int w, int h) {
    if (PixoClient.config() != null && PixoClient.config().profile().windowShadow) {
      // Eight one-pixel rings, offset 3 px down, form the shadow; alpha rises from 4 at the
      // outermost ring to 25 at the innermost.
      for (int spread = 8; spread >= 1; spread--) {
        int l = x - spread;
        int r = x + w + spread;
        int t = y - spread + 3;
        int b = y + h + spread + 3;
        int color = (4 + (8 - spread) * 3) << 24;
        g.fill(l, t, r, t + 1, color);
        g.fill(l, b - 1, r, b, color);
        g.fill(l, t + 1, l + 1, b - 1, color);
        g.fill(r - 1, t + 1, r, b - 1, color);
      }
    }
    PixelStyle.box(g, x, y, w, h, PixelStyle.BG, PixelStyle.LINE);
    // Draws a 35 px bevelled title bar across the top.
    bevel(g, x, y, w, 35, color(0xFF393939, 0xFFE0E0E0), color(0xFF51545B, 0xFFFFFFFF),
        0xFF8A8B8D, 0xFF111111);
    g.fill(x + 2, y + h - 3, x + w - 2, y + h - 1, color(0xFF151515, 0xFF969696));
  }

  public static void button(
      GuiGraphicsExtractor g, int x, int y, int w, int h, boolean accent, boolean hover, boolean active) {
    // The hover key combines the current screen's identity hash with the button position.
    button(
        g,
        x,
        y,
        w,
        h,
        accent,
        hover,
        active,
        MenuEffects.hover(
            "button:"
                + System.identityHashCode(Minecraft.getInstance().screen)
                + ":"
                + x
                + ":"
                + y,
            hover));
  }

  public static void button(
      GuiGraphicsExtractor g,
      int x,
      int y,
      int w,
      int h,
      boolean accent,
      boolean hover,
      boolean active,
      float amount) {
    // A held press shifts the face down one pixel and shortens it by one.
    boolean pressed = active && hover && Minecraft.getInstance().mouseHandler.isLeftPressed();
    if (pressed) {
      y++;
      h--;
    }
    float blend = Math.max(0, Math.min(1, amount));
    // Inactive buttons ignore the hover blend.
    int face =
        !active
            ? (accent ? color(0xFF4D227B, 0xFF9E66D2) : color(0xFF2C2C2C, 0xFFBBBBBB))
            : MenuEffects.mix(
                accent ? 0xFF7505ED : color(0xFF494949, 0xFFD3D3D3), 0xFF9124EE, blend);
    bevel(
        g,
        x,
        y,
        w,
        h,
        face,
        MenuEffects.mix(accent ? 0xFFA84DFF : 0xFFF4F4F4, 0xFFA84DFF, blend),
        MenuEffects.mix(accent ? 0xFF35029C : 0xFF888888, 0xFF35029C, blend),
        0xFF111111);
  }

  public static int buttonText(boolean accent, boolean active) {
    return !active
        ? (accent ? 0xFFE6D8F5 : color(0xFFAAAAAA, 0xFF535359))
        : (accent ? 0xFFFFFFFF : PixelStyle.WHITE);
  }

  public static int buttonText(boolean accent, boolean active, float hover) {
    // Hover blends the text toward the accent text colour.
    return MenuEffects.mix(buttonText(accent, active), buttonText(true, active), hover);
  }

  public static void toggle(
      GuiGraphicsExtractor g, int x, int y, int w, int h, float value, boolean hover) {
    float t = Math.max(0, Math.min(1, value));
    int edge = 0xFF17121E;
    int face = MenuEffects.mix(color(0xFF555555, 0xFF78797D), 0xFF7505ED, t);
    bevel(
        g,
        x,
        y,
        w,
        h + 1,
        face,
        MenuEffects.mix(0xFF9B9CA0, 0xFFAE63FF, t),
        MenuEffects.mix(0xFF56575B, 0xFF4905A0, t),
        edge);
    g.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, face);
    // Centres the 5 px marks vertically; for h 9 the offset is 2. The left mark is a bar and the
    // right mark a small ring.
    int markY = y + (h - 5) / 2;
    int left = x + w / 4;
    int right = x + w * 3 / 4;
    g.fill(left, markY, left + 1, markY + 5, 0xFFFFFFFF);
    g.fill(right - 1, markY, right + 2, markY + 1, 0xFF303134);
    g.fill(right - 1, markY + 4, right + 2, markY + 5, 0xFF303134);
    g.fill(right - 2, markY + 1, right - 1, markY + 4, 0xFF303134);
    g.fill(right + 2, markY + 1, right + 3, markY + 4, 0xFF303134);
    // The knob is a square of side h+2 that starts one pixel above the track; with w 24, h 10 and
    // t 0.5 it sits 6 px in.
    int knob = h + 2;
    int knobX = x + Math.round(t * (w - knob));
    bevel(g, knobX, y - 1, knob, knob, color(0xFFBDBDBD, 0xFFE5E5E9), 0xFFFFFFFF,
        0xFF919198, edge);
    g.fill(knobX + knob - 2, y + 1, knobX + knob - 1, y + knob - 3, color(0xFFC6C6C6, 0xFFFFFFFF));
    // Hover lightens the knob's inner face.
    if (hover)
      g.fill(knobX + 2, y + 1, knobX + knob - 2, y + knob - 4, color(0xFFE0E0E0, 0xFFCBCDD5));
  }

  public static void sliderHandle(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover) {
    bevel(g, x, y, w, h, color(0xFFBDBDBD, 0xFFE5E5E9), 0xFFFFFFFF, 0xFF919198, 0xFF17121E);
    g.fill(x + w - 2, y + 2, x + w - 1, y + h - 3, color(0xFFC6C6C6, 0xFFFFFFFF));
    if (hover)
      g.fill(x + 2, y + 2, x + w - 2, y + h - 3, color(0xFFE0E0E0, 0xFFCBCDD5));
  }

  private UiTheme() {}
}
