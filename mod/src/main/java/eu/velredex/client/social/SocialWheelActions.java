/*
 * Builds the four wheel actions and maps cursor positions to their tiles. Slot 0 is top-left, 1
 * top-right, 2 bottom-right and 3 bottom-left. Each tile is an 84-unit square centred 43 units
 * from the screen centre on both axes, and everything is shrunk by scale on small windows.
 */
package eu.velredex.client.social;

import java.util.List;

public final class SocialWheelActions {
    public record Action(String label, String icon, String operation, boolean enabled) {
    }

    public static List<Action> choices(boolean connected, boolean busy, boolean friend, boolean incoming,
            boolean outgoing, boolean blocked, boolean voice, boolean muted) {
        // Actions that change the account need a connection and no pending change. Copy is always
        // enabled, and mute depends only on whether voice is available.
        var writable = connected && !busy;
        // Precedence for the first tile is blocked, then friend, then outgoing request, then
        // incoming request; only the last two states can be clicked.
        var add = blocked ? new Action("Blocked", "block", "", false)
                : friend ? new Action("Friends", "friends", "", false)
                        : outgoing ? new Action("Request sent", "requests", "", false)
                                : incoming ? new Action("Accept request", "accept", "accept", writable)
                                        : new Action("Add friend", "add_friend", "request", writable);
        return List.of(add,
                new Action(blocked ? "Unblock" : "Block", "block", blocked ? "unblock" : "block", writable),
                new Action(muted ? "Unmute voice" : "Mute voice", "menu_music", muted ? "unmute" : "mute", voice),
                new Action("Copy name", "copy", "copy", true));
    }

    public static int hit(double x, double y, int width, int height) {
        var scale = scale(width, height);
        // The 48-unit square around the head is a dead zone that returns -1, so a cursor in the
        // middle picks nothing.
        if (Math.abs(x - width / 2D) <= 24D * scale && Math.abs(y - height / 2D) <= 24D * scale) {
            return -1;
        }
        for (var i = 0; i < 4; i++) {
            var r = position(i, width, height);
            if (x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3]) {
                return i;
            }
        }
        return -1;
    }

    public static double scale(int width, int height) {
        // Only ever shrinks, against a 224x240 reference: a 448x240 window gives min(1, min(2, 1))
        // = 1, and a 112x240 window gives 0.5.
        return Math.min(1D, Math.min(width / 224D, height / 240D));
    }

    public static int[] position(int slot, int width, int height) {
        var scale = SocialWheelActions.scale(width, height);
        // Offsets are scaled and then truncated. At scale 0.5 on a 400x300 window, slot 0 is
        // centred at (179, 129) with size 42, giving the rect (158, 108, 42, 42).
        var cx = width / 2 + (int) ((slot == 0 || slot == 3 ? -43 : 43) * scale);
        var cy = height / 2 + (int) ((slot < 2 ? -43 : 43) * scale);
        var w = (int) (84D * scale);
        var h = (int) (84D * scale);
        return new int[] {cx - w / 2, cy - h / 2, w, h};
    }

    private SocialWheelActions() {
    }
}
