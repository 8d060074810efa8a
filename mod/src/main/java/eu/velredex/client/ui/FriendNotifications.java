/*
 * Turns friend-list changes into queued slide-in cards and draws one card at a time. update
 * compares each list with the previous snapshot to spot new incoming requests and newly accepted
 * outgoing ones. render pops the queue and animates the card in and out over its 5.5-second life,
 * but yields to call and inbox notifications. reset clears the snapshot, the queue and the current
 * card together.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.network.AccountService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Slide-in cards for new friend requests and accepted requests. */
public final class FriendNotifications {
    private record Notice(String title, String body) {}
    /**
     * Snapshot of the last list, keyed by UUID; after reset it is empty, so the next update
     * reports every pending incoming request.
     */
    private static Map<UUID, AccountService.Friend> previous = Map.of();
    private static final Deque<Notice> queue = new ArrayDeque<>();
    private static Notice current; private static long started;
    private static boolean inFriends() { return Minecraft.getInstance().screen instanceof PixelScreen s && s.isFriendsPage(); }

    public static void reset() { previous = Map.of(); queue.clear(); current = null; }

    public static void update(List<AccountService.Friend> friends) {
        Map<UUID, AccountService.Friend> next = new HashMap<>();
        for (AccountService.Friend friend : friends) {
            next.put(friend.uuid(), friend); AccountService.Friend old = previous.get(friend.uuid());
            // The snapshot is still updated while notices are off or the friends page is open, so
            // those changes are never announced later.
            if (!PixoClient.config().profile().friendNotifications || inFriends()) continue;
            // A request notice needs an entry that was absent last time; an accept notice needs a
            // friend who was previously a pending outgoing request.
            if (friend.incoming() && !friend.accepted() && old == null) enqueue(new Notice("Friend request", friend.name() + " added you"));
            else if (friend.accepted() && old != null && !old.accepted() && !old.incoming()) enqueue(new Notice("New friend", friend.name() + " accepted your request"));
        }
        previous = Map.copyOf(next);
    }
    /**
     * Caps the backlog at 8; any further notices are dropped and older ones are kept.
     */
    private static void enqueue(Notice notice) { if (queue.size() < 8) queue.addLast(notice); }

    public static void render(GuiGraphicsExtractor g) {
        // When a call or inbox card is drawn, the friend card is skipped for that frame.
        if (CallNotifications.render(g)) return;
        if (InboxNotifications.render(g)) return;
        ClientConfig config = PixoClient.config(); if (config == null) return;
        // Turning notices off or opening the friends page discards both the queue and the active
        // card.
        ClientConfig.Profile profile = config.profile(); if (!profile.friendNotifications || inFriends()) { queue.clear(); current = null; return; }
        long now = System.nanoTime() / 1_000_000L;
        if (current == null) { current = queue.pollFirst(); started = now; }
        if (current == null) return;
        long age = now - started; if (age >= 5500) { current = null; return; }
        // t rises over the first 280 ms and falls over the last 280 ms. At age 140, t = 0.5 and
        // the cubic ease gives 0.875, putting a 238-wide card (1 - 0.875) * 254 ≈ 32 px off its
        // resting x. With animations off, the card does not slide.
        double t = Math.min(1, Math.min(age / 280.0, (5500 - age) / 280.0)), eased = profile.animations ? 1 - Math.pow(1 - Math.max(0, t), 3) : 1;
        ModalMetrics metrics = ModalMetrics.of(g.guiWidth(), g.guiHeight()); g.pose().pushMatrix(); g.pose().scale(metrics.scale(), metrics.scale());
        int width = Math.min(238, metrics.width() - 16), height = 43, resting = profile.friendNotificationsLeft ? 8 : metrics.width() - width - 8;
        int x = resting + (int) Math.round((1 - eased) * (width + 16) * (profile.friendNotificationsLeft ? -1 : 1));
        PixelStyle.box(g, x, 8, width, height, PixelStyle.PANEL, PixelStyle.LINE); g.fill(x, 8, x + 3, 8 + height, PixelStyle.PURPLE);
        PixelStyle.text(g, current.title(), x + 11, 17, PixelStyle.GOLD);
        PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, current.body(), width - 22), x + 11, 32, PixelStyle.WHITE);
        // The progress bar after the accent stripe shrinks linearly and is half width at 2750 ms.
        g.fill(x + 3, 8 + height - 2, x + 3 + (int) ((width - 3) * (1 - age / 5500.0)), 8 + height, PixelStyle.PURPLE);
        g.pose().popMatrix();
    }

    private FriendNotifications() {}
}
