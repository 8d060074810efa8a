/*
 * Draws an incoming-call card that slides in from a screen edge and turns clicks on its lower part
 * into accept or decline. render stores the card bounds, scaled, each frame and zeroes them when
 * no call should show. click tests against those bounds, so it only works after a render. received
 * restarts the slide-in.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.social.VoiceFallback;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class CallNotifications {
  private static long started;
  private static float left, top, right, bottom;
  private static boolean release;
  private CallNotifications() {}
  public static void received() {
    started = System.nanoTime();
  }
  private static boolean allowed() {
    return PixoClient.config() != null
        && PixoClient.on("voice_calls")
        && PixoClient.bool("voice_calls", "notifications")
        && VoiceFallback.incoming();
  }
  public static boolean render(GuiGraphicsExtractor g) {
    // Clears the bounds so a hidden card catches no clicks, and returns false because 0 < 0 is
    // false.
    if (!allowed()) return (bottom = right = top = left = 0) < 0;
    UiTheme.sync();
    ModalMetrics metrics = ModalMetrics.of(g.guiWidth(), g.guiHeight());
    // Width is capped at 224 and shrinks to leave an 8 px margin on narrow screens.
    int w = Math.min(224, metrics.width() - 16), y = 8;
    boolean fromLeft = PixoClient.config().profile().friendNotificationsLeft;
    // Eases from 0 to 1 over 220 ms, or is 1 at once when animations are off.
    float progress = MenuEffects.animated() ? Transition.ease(Math.min(1, (System.nanoTime() - started) / 220_000_000F)) : 1;
    // At progress 0 with w 224 the card sits 240 px past its edge, moving right for a right-hand
    // card and left for a left-hand one.
    int x = (fromLeft ? 8 : metrics.width() - w - 8) + (int) ((1 - progress) * (w + 16) * (fromLeft ? -1 : 1));
    // Stored bounds are multiplied by the pose scale, matching the card as drawn after the scale
    // push.
    left = x * metrics.scale();
    top = y * metrics.scale();
    right = (x + w) * metrics.scale();
    bottom = (y + 63) * metrics.scale();
    g.pose().pushMatrix();
    g.pose().scale(metrics.scale(), metrics.scale());
    PixelStyle.box(g, x, y, w, 63, PixelStyle.PANEL, PixelStyle.LINE);
    // Matches the call peer against friend uuid strings, and shows "Friend" when none matches.
    String name = AccountService.state().friends().stream()
        .filter(f -> f.uuid().toString().equals(VoiceFallback.peer()))
        .map(f -> f.name())
        .findFirst()
        .orElse("Friend");
    PixelStyle.text(g, "Incoming call", x + 8, y + 8, PixelStyle.GOLD);
    PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, name, w - 16), x + 8, y + 22, PixelStyle.WHITE);
    UiTheme.button(g, x + 6, y + 37, (w - 18) / 2, 20, true, false, true);
    UiTheme.button(g, x + 12 + (w - 18) / 2, y + 37, (w - 18) / 2, 20, false, false, true);
    PixelStyle.center(g, "Accept", x + 6 + (w - 18) / 4, y + 43, -1);
    PixelStyle.center(g, "Decline", x + 12 + (w - 18) * 3 / 4, y + 43, PixelStyle.WHITE);
    g.pose().popMatrix();
    return true;
  }
  public static boolean click(double x, double y, int button, int action) {
    if (button != 0) return false;
    // Swallows the release that follows a handled press and clears the flag.
    if (action == 0 && release) return !(release = false);
    if (action != 1 || !allowed() || Minecraft.getInstance().screen == null || x < left || x >= right || y < top || y >= bottom) return false;
    // The lower part of the card holds the Accept (left) and Decline (right) buttons.
    if (y >= top + (bottom - top) * 37 / 63) {
      if (x < (left + right) / 2) VoiceFallback.accept();
      else VoiceFallback.hangup();
      UiSounds.click();
    }
    // Any press on the card is consumed, even on the upper part where nothing happens, and its
    // release is marked to be swallowed.
    return release = true;
  }
}
