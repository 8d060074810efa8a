/*
 * Turns incoming inbox notices into short toast titles and shows them one at a time in the
 * top-right corner for twelve seconds. received() maps a batch of notices to a single title and
 * queues it. When nothing is showing, render() takes the next title, advances its timer, draws it
 * and stores its on-screen bounds. click() hit-tests those same bounds to open the inbox. All of
 * this runs on shared static state, which reset() clears, and allowed() gates both showing and
 * clicking.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.Window;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class InboxNotifications {
    private static final Deque<String> queue = new ArrayDeque<>();
    private static String current;
    private static final long DURATION = 12_000L;
    private static long started;
    private static long lastFrame;
    private static boolean cursorAvailable;
    private static float left;
    private static float top;
    private static float right;
    private static float bottom;
    private static boolean consumeRelease;

    /** Outside a world the toast is always shown; in-game it follows the profile setting. */
    private static boolean allowed() {
        return Minecraft.getInstance().level == null || PixoClient.config().profile().inboxNotifications;
    }

    public static void received(List<AccountService.Notice> rows) {
        // A batch of several rows yields one generic title rather than one per row; once five
        // titles are waiting, further ones are dropped.
        if (rows.isEmpty() || !allowed()) return;
        if (rows.size() > 1) {
            if (queue.size() < 5) queue.add("New inbox messages");
            return;
        }
        AccountService.Notice n = rows.getFirst();
        String title = switch (n.type()) {
            case "gift", "grant" -> "You received a gift!";
            case "rank" -> "You received a rank!";
            case "gift_returned" -> "Gift returned";
            case "world_invite" -> "A friend invited you to play!";
            default -> "New inbox message";
        };
        if (queue.size() < 5) queue.add(title);
    }

    public static void reset() {
        queue.clear(); current = null; left = top = right = bottom = 0; consumeRelease = false;
        lastFrame = 0; cursorAvailable = false;
    }

    private static boolean contains(double x, double y) { return x >= left && x < right && y >= top && y < bottom; }

    public static boolean click(double x, double y, int button, int action) {
        if (button != 0) return false;
        // The release that follows a press which opened the inbox is swallowed, so the newly
        // opened screen never receives it.
        if (action == 0 && consumeRelease) { consumeRelease = false; return true; }
        // Only a left press inside the drawn bounds counts, and only while a screen is open;
        // in-game without a screen the toast instead tells the player to open chat.
        if (action != 1 || current == null || !allowed() || Minecraft.getInstance().screen == null || !contains(x, y)) return false;
        Minecraft mc = Minecraft.getInstance();
        Screen parent = mc.screen;
        // consumeRelease is set after reset() because reset() clears it; reset() also hides the
        // toast and empties the queue.
        reset(); consumeRelease = true;
        mc.setScreen(PixelScreen.inbox(parent));
        UiSounds.click();
        return true;
    }

    public static boolean render(GuiGraphicsExtractor g) {
        if (PixoClient.config() == null) return false;
        // Disallowing drops the current toast and everything queued rather than pausing them.
        if (!allowed()) { reset(); return false; }
        long now = System.nanoTime() / 1_000_000L;
        if (current == null) { current = queue.pollFirst(); started = now; lastFrame = now; cursorAvailable = false; }
        if (current == null) return false;
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        boolean cursor = mc.screen != null;
        // Mouse coordinates arrive in window pixels and are rescaled to GUI-scaled units, the same
        // space the bounds are stored in.
        boolean hovered = cursor && contains(mc.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth(),
                mc.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        // When a cursor first becomes available, the toast is guaranteed at least half its
        // duration: at an age of 10000 ms, started moves to now - 6000, so the age becomes 6000.
        if (cursor && !cursorAvailable) started = Math.max(started, now - DURATION / 2);
        // While hovered, started moves forward by each frame's delta, which freezes the age.
        if (hovered) started += Math.max(0, now - lastFrame);
        lastFrame = now; cursorAvailable = cursor;
        long age = Math.max(0, now - started);
        if (age >= DURATION) {
            current = null; left = top = right = bottom = 0;
            return false;
        }
        UiTheme.sync();
        ModalMetrics metrics = ModalMetrics.of(g.guiWidth(), g.guiHeight());
        g.pose().pushMatrix(); g.pose().scale(metrics.scale(), metrics.scale());
        int width = Math.min(204, metrics.width() - 16);
        // Slide progress over the first and last 220 ms: at an age of 110 ms, t is 0.5, so with
        // animations on the toast sits half of (width + 16) off its resting position.
        double t = Math.min(1, Math.min(age / 220.0, (DURATION - age) / 220.0));
        int x = metrics.width() - width - 8 + (PixoClient.config().profile().animations ? (int)((1 - Math.max(0, t)) * (width + 16)) : 0);
        int y = 8;
        // The bounds are scaled back into GUI-scaled units so click() can compare them with
        // rescaled mouse positions; the toast is 44 units tall.
        left = x * metrics.scale(); top = y * metrics.scale(); right = (x + width) * metrics.scale(); bottom = (y + 44) * metrics.scale();
        PixelStyle.box(g, x, y, width, 44, PixelStyle.PANEL, PixelStyle.LINE);
        g.fill(x, y, x + 2, y + 44, PixelStyle.PURPLE);
        PixelStyle.icon(g, "mail", x + 10, y + 13, 2, -1);
        PixelStyle.text(g, current, x + 34, y + 10, PixelStyle.WHITE);
        PixelStyle.text(g, Minecraft.getInstance().screen == null ? "Open chat, then click here" : "Click to open your inbox", x + 34, y + 25, PixelStyle.MUTED);
        // The progress bar shrinks linearly from full width to zero as the age approaches
        // DURATION.
        g.fill(x + 2, y + 42, x + 2 + (int)((width - 3) * (1 - age / (double)DURATION)), y + 43, PixelStyle.PURPLE);
        g.pose().popMatrix();
        return true;
    }

    private InboxNotifications() {}
}
