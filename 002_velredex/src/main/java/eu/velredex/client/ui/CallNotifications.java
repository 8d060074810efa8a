/*
 * Draws an incoming-call card in a top corner while voice calls and their notifications are on and
 * VoiceFallback reports an incoming call, and turns clicks on its lower half into accept or
 * decline. render stores the card's bounds in scaled units in static fields each frame and click
 * hit-tests against them, so click relies on a prior render. received restarts the slide-in. A
 * press on the card sets release so the matching button release is swallowed too.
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
    public static void received() { started = System.nanoTime(); }

    private static boolean allowed() {
        return PixoClient.config() != null && PixoClient.on("voice_calls")
                && PixoClient.bool("voice_calls", "notifications") && VoiceFallback.incoming();
    }

    public static boolean render(GuiGraphicsExtractor g) {
        // Bounds are zeroed so the hit test cannot match an empty card.
        if (!allowed()) { right = left = top = bottom = 0.0f; return false; }
        UiTheme.sync();
        ModalMetrics metrics = ModalMetrics.of(g.guiWidth(), g.guiHeight());
        int width = Math.min(224, metrics.width() - 16), y = 8;
        boolean peerLeft = PixoClient.config().profile().friendNotificationsLeft;
        // Slides in over 220 ms; with animations off the card appears fully placed.
        float t = MenuEffects.animated() ? Transition.ease(Math.min(1f, (System.nanoTime() - started) / 220.0e6f)) : 1f;
        // At t = 0 the card sits width + 16 px beyond its resting spot toward its side, e.g. 240
        // px for width 224.
        int resting = peerLeft ? 8 : metrics.width() - width - 8, x = resting + (int) ((1f - t) * (width + 16) * (peerLeft ? -1 : 1));
        // Stored multiplied by the scale, the units click's mouse coordinates are compared in.
        left = x * metrics.scale(); top = y * metrics.scale(); right = (x + width) * metrics.scale(); bottom = (y + 63) * metrics.scale();
        g.pose().pushMatrix(); g.pose().scale(metrics.scale(), metrics.scale());
        PixelStyle.box(g, x, y, width, 63, PixelStyle.PANEL, PixelStyle.LINE);
        // Shows the friend whose uuid matches the call peer, or Friend when none does.
        String peer = AccountService.state().friends().stream().filter(friend -> friend.uuid().toString().equals(VoiceFallback.peer())).map(AccountService.Friend::name).findFirst().orElse("Friend");
        PixelStyle.text(g, "Incoming call", x + 8, y + 8, PixelStyle.GOLD);
        PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, peer, width - 16), x + 8, y + 22, PixelStyle.WHITE);
        UiTheme.button(g, x + 6, y + 37, (width - 18) / 2, 20, true, false, true);
        UiTheme.button(g, x + 12 + (width - 18) / 2, y + 37, (width - 18) / 2, 20, false, false, true);
        PixelStyle.center(g, "Accept", x + 6 + (width - 18) / 4, y + 43, 0xffffffff);
        PixelStyle.center(g, "Decline", x + 12 + (width - 18) * 3 / 4, y + 43, PixelStyle.WHITE);
        g.pose().popMatrix();
        return true;
    }

    public static boolean click(double mx, double my, int button, int action) {
        if (button != 0) return false;
        // Action 0 is a release and 1 a press; the release after a handled press is consumed here.
        if (action == 0 && release) { release = false; return true; }
        if (action != 1 || !allowed() || Minecraft.getInstance().gui.screen() == null
                || mx < left || mx >= right || my < top || my >= bottom) return false;
        // The buttons begin 37 of the card's 63 px down; the left half accepts, the right hangs
        // up.
        if (my >= top + (bottom - top) * 37.0f / 63.0f) {
            if (mx < (left + right) / 2.0f) VoiceFallback.accept(); else VoiceFallback.hangup();
            UiSounds.click();
        }
        release = true; return true;
    }

    private CallNotifications() {}
}
