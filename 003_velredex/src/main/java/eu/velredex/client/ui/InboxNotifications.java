/*
 * Queues short inbox alert titles and shows them one at a time as a toast in the top-right corner;
 * a left click on the toast opens the inbox screen. received() adds titles, render() takes the
 * next title when none is showing, times it against a 12-second lifetime and records the toast's
 * bounds, and click() hit-tests against those bounds, so a click can only land after render has
 * drawn the current toast. All state is static and shared by these methods, and reset() returns it
 * to empty.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class InboxNotifications {
    /**
     * Holds at most five waiting titles; received() drops further ones while the queue is full.
     */
    private static final Deque<String> queue = new ArrayDeque<>();
    private static String current;
    private static final long DURATION = 12_000L;
    /**
     * started is when the current toast began, in milliseconds, and is pushed forward while
     * hovered; lastFrame is the previous render time, used to measure that pause.
     */
    private static long started, lastFrame;
    /**
     * Whether field_1755 was non-null on the previous frame, so render can detect the frame on
     * which it becomes set.
     */
    private static boolean cursorAvailable;
    /**
     * Toast bounds in scaled layout units multiplied by the metrics scale; all zero when nothing
     * is shown, which makes contains() false for every point.
     */
    private static float left, top, right, bottom;
    /**
     * Set after a press opens the inbox so that the matching release is swallowed.
     */
    private static boolean consumeRelease;

    private static boolean allowed() {
        // Passes when field_1687 is null; otherwise it passes only when the profile's
        // inboxNotifications setting is on.
        return class_310.method_1551().field_1687 == null || PixoClient.config().profile().inboxNotifications;
    }

    public static void received(List<AccountService.Notice> rows) {
        if (rows.isEmpty() || !allowed()) return;
        // A batch of several notices collapses into one generic title instead of one title per
        // notice.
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
        queue.clear();
        current = null;
        top = left = right = bottom = 0F;
        consumeRelease = false;
        lastFrame = 0L;
        cursorAvailable = false;
    }

    private static boolean contains(double x, double y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * Only button 0 is handled; action 1 is the press that can open the inbox, and action 0 is the
     * release.
     */
    public static boolean click(double x, double y, int button, int action) {
        if (button != 0) return false;
        if (action == 0 && consumeRelease) {
            consumeRelease = false;
            return true;
        }
        if (action != 1 || current == null || !allowed()
                || class_310.method_1551().field_1755 == null || !contains(x, y)) return false;
        class_310 mc = class_310.method_1551();
        class_437 parent = mc.field_1755;
        // reset() clears consumeRelease and drops every queued toast, so the flag must be set
        // after this call.
        reset();
        consumeRelease = true;
        mc.method_1507(PixelScreen.inbox(parent));
        UiSounds.click();
        return true;
    }

    public static boolean render(class_332 g) {
        if (PixoClient.config() == null) return false;
        if (!allowed()) {
            reset();
            return false;
        }
        long now = System.nanoTime() / 1_000_000L;
        if (current == null) {
            current = queue.pollFirst();
            started = now;
            lastFrame = now;
            cursorAvailable = false;
        }
        if (current == null) return false;
        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        boolean cursor = mc.field_1755 != null;
        // Raw mouse coordinates are converted from window pixels to scaled size before testing
        // them against the bounds stored by the previous frame.
        boolean hovered = cursor && contains(
                mc.field_1729.method_1603() * window.method_4486() / window.method_4480(),
                mc.field_1729.method_1604() * window.method_4502() / window.method_4507());
        // Once a screen opens, leave at least half the duration; hovering pauses the countdown.
        if (cursor && !cursorAvailable) started = Math.max(started, now - 6_000L);
        // While hovered, started moves forward by the frame time, so age stays the same; for
        // example, a 16 ms frame adds 16 ms to started.
        if (hovered) started += Math.max(0L, now - lastFrame);
        lastFrame = now;
        cursorAvailable = cursor;
        long age = Math.max(0L, now - started);
        if (age >= DURATION) {
            current = null;
            // Clearing the bounds makes clicks miss once the toast has expired.
            top = left = right = bottom = 0F;
            return false;
        }

        UiTheme.sync();
        ModalMetrics metrics = ModalMetrics.of(g.method_51421(), g.method_51443());
        g.method_51448().pushMatrix();
        g.method_51448().scale(metrics.scale(), metrics.scale());
        int width = Math.min(204, metrics.width() - 16);
        // t rises from 0 to 1 over the first 220 ms and falls again over the last 220 ms; at age
        // 110, t is 0.5, so a 204-wide toast is shifted (0.5 × 220) = 110 units to the right.
        double t = Math.min(1.0, Math.min(age / 220.0, (DURATION - age) / 220.0));
        int x = metrics.width() - width - 8
                + (PixoClient.config().profile().animations ? (int) ((1.0 - Math.max(0.0, t)) * (width + 16)) : 0);
        int y = 8;
        left = x * metrics.scale();
        top = y * metrics.scale();
        right = (x + width) * metrics.scale();
        bottom = (y + 44) * metrics.scale();

        PixelStyle.box(g, x, y, width, 44, PixelStyle.PANEL, PixelStyle.LINE);
        g.method_25294(x, y, x + 2, y + 44, PixelStyle.PURPLE);
        PixelStyle.icon(g, "mail", x + 10, y + 13, 2, 0xFFFFFFFF);
        PixelStyle.text(g, current, x + 34, y + 10, PixelStyle.WHITE);
        PixelStyle.text(g, class_310.method_1551().field_1755 == null
                ? "Open chat, then click here" : "Click to open your inbox", x + 34, y + 25, PixelStyle.MUTED);
        // The progress line shrinks with age; at age 6000 it is about half of width - 3.
        g.method_25294(x + 2, y + 42, x + 2 + (int) ((width - 3) * (1.0 - age / (double) DURATION)), y + 43, PixelStyle.PURPLE);
        g.method_51448().popMatrix();
        return true;
    }

    private InboxNotifications() {
    }
}
