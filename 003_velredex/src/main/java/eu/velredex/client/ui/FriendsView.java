/*
 * Builds and draws a tabbed social panel with Friends, Requests, Blocked and Privacy tabs. init
 * runs on every rebuild. It lays out the sidebar, then either the privacy toggles or a search
 * field plus action buttons for the visible slice of the filtered list. render later draws rows
 * from the same rows list and scroll offset. tab, query and scroll persist in this object across
 * rebuilds, so a handler changes them and then calls the rebuild callback to refresh the widgets.
 * Scrolling comes from the wheel via scroll and from the shared PixelScrollbar via click, drag and
 * release.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.social.VoiceCallScreen;
import eu.velredex.client.social.VoiceFallback;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;

/** Full-panel social workspace split into tabs. */
public final class FriendsView {
    /**
     * Tabs are matched by string equality throughout, so this value and the sidebar lambdas must
     * use exactly the literals tested in init, filter and render.
     */
    private String tab = "Friends";
    private String query = "";
    /**
     * x, y and w describe the content column and sidebar is the left edge of the navigation
     * column; all are reassigned on each init. scroll is the index of the first visible row.
     */
    private int x, y, w, scroll, sidebar;
    /**
     * Starts empty, so render before any filter draws no rows; filter replaces it and both init
     * and render index into it.
     */
    private List<AccountService.Friend> rows = List.of();
    private final PixelScrollbar bar = new PixelScrollbar();
    private Runnable rebuild;
    private class_342 search;

    /**
     * Only switches the tab; the caller must rebuild for the widgets to follow.
     */
    public void requests() { tab = "Requests"; }

    public void init(int left, int top, int contentX, int width,
                     Consumer<class_339> add,
                     Runnable rebuild, Runnable back) {
        // search is reset here because the Privacy tab returns before creating a field, so
        // search() then yields null instead of a widget from an earlier layout.
        x = contentX; y = top; w = width; sidebar = left; this.rebuild = rebuild; search = null;
        String[] tabs = {"Friends", "Requests", "Blocked", "Privacy"};
        for (int i = 0; i < tabs.length; i++) {
            String next = tabs[i];
            String label = next;
            // The count appears only on the Requests tab, only with the profile option on and at
            // least one incoming request; otherwise the empty string is passed.
            String badge = next.equals("Requests")
                    && PixoClient.config().profile().friendRequestBadge
                    && AccountService.incomingRequests() > 0
                    ? Integer.toString(AccountService.incomingRequests()) : "";
            // Tab i sits at y + 65 + 30*i, e.g. Blocked (i = 2) at y + 125; choosing a tab resets
            // scroll because the old offset belongs to another list.
            add.accept(sidebarAction(SIDEBAR_TOP + i * SIDEBAR_STEP, label, tab.equals(next), () -> {
                        tab = next;
                        scroll = 0;
                        rebuild.run();
                    }).icon(next.equals("Blocked") ? "block" : next.toLowerCase(Locale.ROOT))
                    .badge(badge));
        }
        // Refresh and Voice take slots 4 and 5 (y + 185 and y + 215) under the four tabs, while
        // Home uses its own fixed offset.
        add.accept(sidebarAction(SIDEBAR_TOP + 4 * SIDEBAR_STEP, "Refresh", false,
                AccountService::refresh).icon("refresh"));
        add.accept(sidebarAction(SIDEBAR_TOP + 5 * SIDEBAR_STEP, "Voice", false,
                () -> class_310.method_1551().method_1507(
                        new VoiceCallScreen(class_310.method_1551().field_1755)))
                .icon("settings"));
        add.accept(sidebarAction(HOME_TOP, "Home", false, back).icon("back"));
        if (tab.equals("Privacy")) {
            // The Privacy tab has no list, so the scrollbar gets zero sizes and a no-op callback
            // instead of the previous list's values.
            bar.configure(0, 0, 0, 0, 0, 0, v -> {});
            var cfg = PixoClient.config().profile();
            // Both server-side flags are sent together with only one flipped, so the other keeps
            // its current value.
            add.accept(new PixelToggle(x, y + 86, w, 24, "Show my online status",
                    () -> AccountService.state().showOnline(),
                    () -> AccountService.privacy(!AccountService.state().showOnline(),
                            AccountService.state().showServer())));
            add.accept(new PixelToggle(x, y + 126, w, 24, "Share my current server",
                    () -> AccountService.state().showServer(),
                    () -> AccountService.privacy(AccountService.state().showOnline(),
                            !AccountService.state().showServer())));
            add.accept(new PixelToggle(x, y + 166, w, 24, "Receive friend requests",
                    AccountService::receiveRequests,
                    () -> AccountService.receiveRequests(!AccountService.receiveRequests())));
            // These options live in the local profile config: each handler flips the field and
            // saves asynchronously.
            add.accept(new PixelToggle(x, y + 208, w, 24, "Friend notifications",
                    () -> cfg.friendNotifications, () -> {
                        cfg.friendNotifications = !cfg.friendNotifications;
                        save();
                    }));
            // Rebuilds as well because this button's own label is built from the setting when init
            // runs.
            add.accept(new PixelButton(x, y + 242, w, 22,
                    "Notifications: top " + (cfg.friendNotificationsLeft ? "left" : "right"), false, () -> {
                        cfg.friendNotificationsLeft = !cfg.friendNotificationsLeft;
                        save();
                        rebuild.run();
                    }));
            // Rebuilds so the Requests badge, computed in the tab loop above, reflects the new
            // setting.
            add.accept(new PixelToggle(x, y + 276, w, 24, "Show request count",
                    () -> cfg.friendRequestBadge, () -> {
                        cfg.friendRequestBadge = !cfg.friendRequestBadge;
                        save();
                        rebuild.run();
                    }));
            // filter is skipped on this tab; rows keeps its old contents, but render does not read
            // it here.
            return;
        }
        search = new class_342(class_310.method_1551().field_1772, x + 4, y + 47, w - 60, 18,
                class_2561.method_43470("Minecraft player name"));
        search.method_1880(16);
        search.method_47404(class_2561.method_43470("Search / add Minecraft name..."));
        // Restoring query keeps the typed text across rebuilds; the listener only updates query
        // and scroll, so rows is refiltered on the next init.
        search.method_1852(query);
        search.method_1863(value -> { query = value; scroll = 0; });
        add.accept(search);
        add.accept(new PixelIconButton(x + w - 52, y + 44, 22, 22, "Add friend",
                PixelIconButton.Icon.ADD_FRIEND, this::submit));
        add.accept(new PixelIconButton(x + w - 24, y + 44, 22, 22, "Clear search", () -> {
            query = "";
            rebuild.run();
        }));
        // Must run before the loop, which indexes rows by scroll just as render does.
        filter();
        // At most VISIBLE rows from scroll get buttons, 36 pixels apart from y + 83, e.g. the
        // third visible row (i - scroll = 2) at y + 155, matching the boxes in render.
        for (int i = scroll; i < Math.min(rows.size(), scroll + VISIBLE); i++) {
            AccountService.Friend f = rows.get(i);
            int py = y + 83 + (i - scroll) * 36;
            // Buttons are right-aligned in 26-pixel steps from w - 36. Blocked rows get Unblock,
            // pending rows get Accept (incoming only) plus a cancel that sends remove in both
            // directions, and accepted friends get Call, Remove and Block.
            if (tab.equals("Blocked")) add.accept(new PixelIconButton(x + w - 36, py + 5, 22, 22,
                    "Unblock " + f.name(), PixelIconButton.Icon.UNBLOCK,
                    () -> AccountService.friend(f.uuid(), "unblock")));
            else if (!f.accepted()) {
                if (f.incoming()) add.accept(new PixelIconButton(x + w - 62, py + 5, 22, 22,
                        "Accept request from " + f.name(), PixelIconButton.Icon.ACCEPT,
                        () -> AccountService.friend(f.uuid(), "accept")));
                add.accept(new PixelIconButton(x + w - 36, py + 5, 22, 22,
                        (f.incoming() ? "Decline request from " : "Cancel request to ") + f.name(),
                        PixelIconButton.Icon.CANCEL, () -> AccountService.friend(f.uuid(), "remove")));
            } else {
                add.accept(new PixelIconButton(x + w - 88, py + 5, 22, 22, "Call " + f.name(),
                        PixelIconButton.Icon.PLAY, () -> {
                            // The call to this friend is started before the voice screen opens,
                            // with the currently open screen passed to it.
                            VoiceFallback.call(f.uuid());
                            class_310.method_1551().method_1507(
                                    new VoiceCallScreen(class_310.method_1551().field_1755));
                        }));
                add.accept(new PixelIconButton(x + w - 62, py + 5, 22, 22,
                        "Remove " + f.name(), PixelIconButton.Icon.REMOVE_FRIEND,
                        () -> AccountService.friend(f.uuid(), "remove")));
                add.accept(new PixelIconButton(x + w - 36, py + 5, 22, 22, "Block " + f.name(),
                        PixelIconButton.Icon.BLOCK, () -> AccountService.friend(f.uuid(), "block")));
            }
        }
    }

    /**
     * offset is measured from the panel top y, and x from the sidebar column.
     */
    private PixelButton sidebarAction(int offset, String label, boolean selected, Runnable action) {
        return new PixelButton(sidebar + SIDEBAR_X, y + offset, SIDEBAR_WIDTH, SIDEBAR_HEIGHT,
                label, selected, action);
    }

    public void submit() {
        // Surrounding whitespace is stripped; an empty name, or a press while the account service
        // reports busy, does nothing.
        String name = query.strip();
        if (!name.isEmpty() && !AccountService.busy()) AccountService.addFriend(name);
    }

    private void filter() {
        // Blocked has its own list, while Friends and Requests share friends and split it by
        // accepted(): the test accepted() == tab.equals("Friends") keeps accepted entries for
        // Friends and pending ones for Requests.
        List<AccountService.Friend> source = tab.equals("Blocked")
                ? AccountService.state().blocked() : AccountService.state().friends();
        // The name filter is a case-insensitive substring match, so an empty query keeps
        // everything. Reversing the boolean order puts online entries first, then names sort
        // ignoring case.
        rows = source.stream().filter(f -> tab.equals("Blocked") || f.accepted() == tab.equals("Friends"))
                .filter(f -> f.name().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(AccountService.Friend::online).reversed()
                        .thenComparing(AccountService.Friend::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Clamps scroll after the list shrinks: with 8 rows and VISIBLE 6 the maximum is 2, and
        // with 4 rows it becomes 0.
        scroll = Math.min(scroll, Math.max(0, rows.size() - VISIBLE));
    }

    /** Sidebar button layout and the profile box below the navigation. */
    private static final int SIDEBAR_X = 10;
    private static final int SIDEBAR_WIDTH = 84;
    private static final int SIDEBAR_HEIGHT = 22;
    private static final int SIDEBAR_TOP = 65;
    private static final int SIDEBAR_STEP = 30;
    private static final int HOME_TOP = 308;
    /**
     * The profile box spans offsets 245 to 300, between the Voice slot ending at 237 and Home at
     * 308.
     */
    private static final int PROFILE_TOP = 245;
    private static final int PROFILE_HEIGHT = 55;

    public void render(class_332 g, int mx, int my) {
        // The box uses the classic button frame or a plain box depending on the theme, with face,
        // name, "You" and activity drawn inside.
        int profileY = y + PROFILE_TOP;
        if (UiTheme.classic()) UiTheme.button(g, sidebar + SIDEBAR_X, profileY, SIDEBAR_WIDTH,
                PROFILE_HEIGHT, false, false, true, 0.0F);
        else PixelStyle.box(g, sidebar + SIDEBAR_X, profileY, SIDEBAR_WIDTH, PROFILE_HEIGHT,
                PixelStyle.SURFACE, PixelStyle.LINE);
        MenuProfile.face(g, sidebar + 16, profileY + 6, 20);
        var font = class_310.method_1551().field_1772;
        PixelStyle.text(g, TextCache.trim(font,
                class_310.method_1551().method_1548().method_1676(),
                48), sidebar + 40, profileY + 7, PixelStyle.WHITE);
        PixelStyle.text(g, "You", sidebar + 40, profileY + 19, PixelStyle.GOLD);
        PixelStyle.text(g, TextCache.trim(font, MenuProfile.activity(), 72), sidebar + 16,
                profileY + 37, PixelStyle.MUTED);
        if (tab.equals("Privacy")) {
            PixelStyle.text(g, "YOUR PRIVACY", x, y + 54, PixelStyle.GOLD);
            PixelStyle.text(g, "Only accepted friends can see your presence.", x, y + 72, PixelStyle.MUTED);
            PixelStyle.text(g, "Off hides online status and last played time.", x, y + 112, PixelStyle.MUTED);
            PixelStyle.text(g, "Only shared while your online status is visible.", x, y + 152, PixelStyle.MUTED);
            PixelStyle.text(g, "Existing friends and pending requests stay available.", x, y + 192, PixelStyle.MUTED);
        } else {
            // These are the same bounds and row spacing as init, so the boxes sit under their
            // buttons; w - 7 leaves room for the scrollbar at x + w - 5.
            for (int i = scroll; i < Math.min(rows.size(), scroll + VISIBLE); i++) {
                AccountService.Friend f = rows.get(i);
                int py = y + 83 + (i - scroll) * 36;
                PixelStyle.box(g, x, py, w - 7, 32, PixelStyle.SURFACE, PixelStyle.LINE);
                FriendHeads.draw(g, f.uuid(), f.name(), !f.online(), x + 6, py + 7, 18);
                PixelStyle.text(g, TextCache.trim(font, f.name(), w - 123),
                        x + 31, py + 5, PixelStyle.WHITE);
                // Precedence: Blocked tab first, then request direction for pending entries, then
                // online with the server when non-empty, otherwise the offline text.
                String status = tab.equals("Blocked") ? "Blocked" : !f.accepted()
                        ? (f.incoming() ? "Incoming request" : "Request sent")
                        : f.online() ? (f.server().isEmpty() ? "Online" : "Online | " + f.server()) : offline(f.lastSeen());
                PixelStyle.text(g, TextCache.trim(
                        class_310.method_1551().field_1772, status, w - 123),
                        x + 31, py + 19, PixelStyle.MUTED);
            }
            if (rows.isEmpty()) PixelStyle.center(g, tab.equals("Friends")
                    ? "Add a friend by their Minecraft name" : "Nothing here yet", x + w / 2, y + 166, PixelStyle.MUTED);
            // Reconfigured every frame from the current list; 216 equals VISIBLE rows of 36
            // pixels, and moving the thumb stores the offset and rebuilds the buttons.
            bar.configure(x + w - 5, y + 83, 216, rows.size(), VISIBLE, scroll, v -> { scroll = v; rebuild.run(); });
            bar.render(g, mx, my);
            // Counts only the filtered rows, e.g. "2 online  /  5 friends".
            PixelStyle.text(g, rows.stream().filter(AccountService.Friend::online).count()
                            + " online  /  " + rows.size() + " " + tab.toLowerCase(Locale.ROOT),
                    x, y + 307, PixelStyle.MUTED);
        }
        PixelStyle.text(g, TextCache.trim(class_310.method_1551().field_1772,
                        "You: " + MenuProfile.activity() + "  |  " + AccountService.status(), w),
                x, y + 324, PixelStyle.GOLD);
    }

    /**
     * last is in seconds (compared with currentTimeMillis / 1000) and 0 means unknown. Under 30
     * minutes it is plain Offline; otherwise the largest unit wins: 90 minutes gives 1h, 3000
     * minutes gives 2d.
     */
    private static String offline(long last) {
        long minutes = (System.currentTimeMillis() / 1000 - last) / 60;
        if (last == 0 || minutes < 30) return "Offline";
        return "Offline | Last played "
                + (minutes >= 1440 ? minutes / 1440 + "d" : minutes >= 60 ? minutes / 60 + "h" : minutes + "m") + " ago";
    }

    private static final int VISIBLE = 6;
    public boolean click(double x, double y, int button) { return bar.click(x, y, button); }
    public boolean drag(double y) { return bar.drag(y); }
    public void release() { bar.release(); }
    /**
     * Each wheel event moves exactly one row, up for positive amounts, clamped to 0..rows.size() -
     * VISIBLE; rebuild runs only on change because button positions depend on scroll.
     */
    public void scroll(double amount) {
        int next = Math.max(0, Math.min(Math.max(0, rows.size() - VISIBLE),
                scroll + (amount > 0 ? -1 : 1)));
        if (next != scroll) {
            scroll = next;
            rebuild.run();
        }
    }
    public String query() { return query; }
    public class_342 search() { return search; }
    /**
     * Shared by the profile-config toggles in the Privacy tab.
     */
    private static void save() { PixoClient.saveAsync(null); }
}
