/*
 * Draws the player's online friends as wandering heads on each server row they are playing on.
 * friends caches, per row address, the accepted online friends whose server matches that address
 * or maps to the same server-media entry, sorted by name and capped at ten. The whole cache is
 * cleared once a second. draw checks the profile toggle, then renderDrops places each head with
 * DropMotion, a shadow and a scaled sprite, and records the name under the mouse. begin clears
 * that hover before rows are drawn, and tooltip shows it afterwards.
 */
package eu.velredex.client.servermedia;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.FriendHeads;
import eu.velredex.client.ui.MenuBackdrop;
import eu.velredex.client.ui.PixelIconButton;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Online friends shown as moving rendered heads on server rows. */
public final class ServerFriends {
    private static long refreshed;
    private static final Map<String, List<AccountService.Friend>> CACHE = new HashMap<>();
    /**
     * Name of the friend head under the mouse during the current frame, or null when there is
     * none.
     */
    private static String hover;

    private record Row(String address, int x, int y, int width) {
    }

    public static void begin() {
        hover = null;
    }

    public static void tooltip(GuiGraphicsExtractor g, int mx, int my) {
        if (hover != null) PixelIconButton.drawTooltip(g, hover, mx, my,
                g.guiWidth(), g.guiHeight());
    }

    public static List<AccountService.Friend> friends(String address) {
        long now = System.currentTimeMillis();
        // The whole cache expires after one second, so changes to a friend's status or server show
        // up quickly.
        if (now - refreshed > 1000) {
            CACHE.clear();
            refreshed = now;
        }
        return CACHE.computeIfAbsent(address, key -> {
            ServerMediaIndex.Server mapping = ServerMedia.find(key);
            ServerMediaIndex.Address parsed = ServerMediaIndex.address(key);
            return AccountService.state().friends().stream()
                    .filter(friend -> friend.accepted()
                            && friend.online() && !friend.server().isBlank())
                    .filter(friend -> {
                        ServerMediaIndex.Server target = ServerMedia.find(friend.server());
                        // A friend matches by an equal parsed address or, failing that, by both
                        // addresses mapping to the same server id.
                        return parsed != null && parsed.equals(ServerMediaIndex.address(friend.server()))
                                || mapping != null && target != null
                                && mapping.id().equals(target.id());
                    })
                    .sorted(Comparator.comparing(AccountService.Friend::name,
                            String.CASE_INSENSITIVE_ORDER))
                    .limit(10).toList();
        });
    }

    public static void draw(GuiGraphicsExtractor g, String address, int rowX, int y,
                            int rowWidth, int mx, int my) {
        if (!PixoClient.config().profile().serverFriendHeads) return;
        renderDrops(g, new Row(address, rowX, y, rowWidth), mx, my);
    }

    private static void renderDrops(GuiGraphicsExtractor g, Row row, int mx, int my) {
        var friends = friends(row.address());
        double seconds = MenuBackdrop.time();
        g.nextStratum();
        float scale = 0.45F;
        // The 18-pixel sprite at 0.45 scale covers ceil(8.1) = 9 pixels.
        int sprite = (int) Math.ceil(18F * scale);
        int minX = row.x() + 36;
        // Never below minX, so on a narrow row the span is zero and the heads stay still.
        int maxX = Math.max(minX, row.x() + row.width() - sprite - 8);
        for (int i = 0; i < friends.size(); i++) {
            var f = friends.get(i);
            // Seeding with the UUID's low bits keeps each friend's path stable from frame to
            // frame.
            var pose = DropMotion.at(f.uuid().getLeastSignificantBits(), seconds,
                    maxX - minX);
            int fx = minX + (int) pose.x();
            int floor = row.y() + 42;
            // The sprite top sits 12 pixels (27 × 0.45) above the floor line at row y + 42,
            // shifted by the bob.
            int fy = floor - (int) (27F * scale) + (int) pose.bob();
            int center = fx + sprite / 2;
            int shadow = Math.max(3, sprite / 2);
            // Three shadow strips, with the widest and darkest at the bottom: black at alpha 51,
            // 43 and 35.
            for (int layer = 2; layer >= 0; layer--) {
                g.fill(center - shadow - layer, floor + layer,
                        center + shadow + layer, floor + layer + 1,
                        (35 + layer * 8) << 24);
            }
            g.pose().pushMatrix();
            g.pose().translate(fx, fy);
            g.pose().scale(scale, scale);
            FriendHeads.drop(g, f.uuid(), f.name(), 0, 0, pose.left());
            g.pose().popMatrix();
            // The hit box spans the sprite's width from its top to 3 pixels under the floor; a
            // later head overwrites hover, so the last one drawn wins.
            if (mx >= fx && mx < fx + sprite && my >= fy && my < floor + 3) hover = f.name();
        }
    }

    private ServerFriends() {
    }
}
