/*
 * Builds and draws a friends panel with four tabs. Friends, Requests and Blocked show a filtered,
 * sorted, scrollable list of account entries, with action buttons on each row. Privacy shows
 * toggles for presence and notification settings. init creates the widgets for the current tab,
 * query and scroll index through the add consumer, and render paints the profile card, rows, text
 * and scrollbar. Widget callbacks change the tab, scroll index or settings and then invoke the
 * rebuild runnable passed to init. The tab, search query and scroll index are the state kept
 * between those calls.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.social.VoiceCallScreen;
import eu.velredex.client.social.VoiceFallback;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Friends workspace with tabs for friends, requests, blocked players and privacy settings. */
public final class FriendsView
{
    /**
     * Sidebar offsets are measured from the panel top. The four tabs sit at 65, 95, 125 and 155,
     * Refresh at 185 and Voice at 215. The profile card spans 245 to 300, and Home sits below it
     * at 308.
     */
    private static final int SIDEBAR_X = 10;
    private static final int SIDEBAR_WIDTH = 84;
    private static final int SIDEBAR_HEIGHT = 22;
    private static final int SIDEBAR_TOP = 65;
    private static final int SIDEBAR_STEP = 30;
    private static final int HOME_TOP = 308;
    private static final int PROFILE_TOP = 245;
    private static final int PROFILE_HEIGHT = 55;

    /**
     * Tab names double as button labels and as the keys compared throughout init, filter and
     * render, so a rename must be matched in every string comparison.
     */
    private String tab = "Friends";
    /**
     * Kept outside the search box so the text can be put back after the widgets are created again.
     */
    private String query = "";
    private int x;
    private int y;
    private int w;
    /**
     * Index of the first visible row, not a pixel offset; at most six rows are shown from here.
     */
    private int scroll;
    private int sidebar;
    /**
     * Snapshot produced by filter during init; render and the wheel handler read it until init
     * runs again.
     */
    private List<AccountService.Friend> rows = List.of();
    private final PixelScrollbar bar = new PixelScrollbar();
    /**
     * Stored so the scrollbar and wheel handlers, which run outside init, can request a rebuild
     * after changing the scroll index.
     */
    private Runnable rebuild;
    /**
     * Null while the Privacy tab is showing, since init clears it first and only creates the box
     * for the list tabs.
     */
    private EditBox search;

    /** Switches to the Requests tab. */
    public void requests()
    {
        // The scroll index is left as is; filter clamps it on the next init.
        this.tab = "Requests";
    }

    /**
     * The fields must be assigned before sidebarAction runs, because it positions buttons from the
     * stored sidebar and top values.
     */
    public void init(int sidebarX, int top, int contentX, int width,
                     Consumer<AbstractWidget> add, Runnable rebuild, Runnable home)
    {
        this.x = contentX;
        this.y = top;
        this.w = width;
        this.sidebar = sidebarX;
        this.rebuild = rebuild;
        this.search = null;
        String[] tabs = {"Friends", "Requests", "Blocked", "Privacy"};
        for (int i = 0; i < tabs.length; i++)
        {
            final String value = tabs[i];
            // The request count shows only when the profile setting is on and at least one request
            // is incoming; otherwise the badge text is empty.
            String badge = value.equals("Requests")
                && PixoClient.config().profile().friendRequestBadge
                && AccountService.incomingRequests() > 0
                ? Integer.toString(AccountService.incomingRequests()) : "";
            // Selecting a tab resets the scroll index before rebuilding, so a long list on one tab
            // does not leave another tab scrolled past its end. Icons use the lowercased tab name,
            // such as "friends", except Blocked, which maps to "block".
            add.accept(sidebarAction(SIDEBAR_TOP + i * SIDEBAR_STEP, value, this.tab.equals(value),
                () -> { this.tab = value; this.scroll = 0; rebuild.run(); })
                .icon(value.equals("Blocked") ? "block" : value.toLowerCase(Locale.ROOT)).badge(badge));
        }
        add.accept(sidebarAction(SIDEBAR_TOP + 4 * SIDEBAR_STEP, "Refresh", false, AccountService::refresh)
            .icon("refresh"));
        add.accept(sidebarAction(SIDEBAR_TOP + 5 * SIDEBAR_STEP, "Voice", false,
            () -> Minecraft.getInstance().setScreen(new VoiceCallScreen(
                Minecraft.getInstance().screen))).icon("settings"));
        add.accept(sidebarAction(HOME_TOP, "Home", false, home).icon("back"));

        // Privacy returns early, so no search box, add buttons or row buttons are created for it.
        if (this.tab.equals("Privacy"))
        {
            // The Privacy tab has no list and render skips configuring the scrollbar there, so it
            // gets an empty range here.
            this.bar.configure(0, 0, 0, 0, 0, 0, value -> { });
            ClientConfig.Profile p = PixoClient.config().profile();
            // The account privacy call takes both flags together, so each toggle flips its own
            // flag and passes the other through unchanged.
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
            // These settings live in the local profile and are saved after each change.
            add.accept(new PixelToggle(x, y + 208, w, 24, "Friend notifications",
                () -> p.friendNotifications, () -> { p.friendNotifications = !p.friendNotifications; save(); }));
            // The label is built here, so the click also rebuilds to show the new side.
            add.accept(new PixelButton(x, y + 242, w, 22,
                "Notifications: top " + (p.friendNotificationsLeft ? "left" : "right"), false,
                () -> { p.friendNotificationsLeft = !p.friendNotificationsLeft; save(); rebuild.run(); }));
            // Rebuilding refreshes the Requests badge, which is computed only in init.
            add.accept(new PixelToggle(x, y + 276, w, 24, "Show request count",
                () -> p.friendRequestBadge, () -> { p.friendRequestBadge = !p.friendRequestBadge; save(); rebuild.run(); }));
            return;
        }

        // Sixteen characters is the longest Minecraft player name.
        this.search = new EditBox(Minecraft.getInstance().font, x + 4, y + 47, w - 60, 18,
            Component.literal("Minecraft player name"));
        this.search.setMaxLength(16);
        this.search.setHint(Component.literal("Search / add Minecraft name..."));
        // Restores the earlier text after a rebuild.
        this.search.setValue(this.query);
        this.search.setResponder(value -> { this.query = value; this.scroll = 0; });
        add.accept(this.search);
        add.accept(new PixelIconButton(x + w - 52, y + 44, 22, 22, "Add friend",
            PixelIconButton.Icon.ADD_FRIEND, this::submit));
        add.accept(new PixelIconButton(x + w - 24, y + 44, 22, 22, "Clear search",
            () -> { this.query = ""; rebuild.run(); }));

        // Rows are recomputed before any buttons are built, so the buttons line up with the rows
        // render will draw.
        filter();
        // Only the six visible rows get buttons. Rows are 36 pixels apart, starting 83 below the
        // top, matching the layout in render.
        for (int i = this.scroll; i < Math.min(this.rows.size(), this.scroll + 6); i++)
        {
            AccountService.Friend entry = this.rows.get(i);
            int py = y + 83 + (i - this.scroll) * 36;
            // Buttons are right-aligned in 26-pixel steps. Blocked rows get one button, pending
            // requests one or two, and accepted friends three.
            if (this.tab.equals("Blocked"))
            {
                add.accept(new PixelIconButton(x + w - 36, py + 5, 22, 22,
                    "Unblock " + entry.name(), PixelIconButton.Icon.UNBLOCK,
                    () -> AccountService.friend(entry.uuid(), "unblock")));
            }
            else if (!entry.accepted())
            {
                // Only incoming requests can be accepted. Incoming and outgoing requests share the
                // remove action, labelled decline or cancel.
                if (entry.incoming())
                    add.accept(new PixelIconButton(x + w - 62, py + 5, 22, 22,
                        "Accept request from " + entry.name(), PixelIconButton.Icon.ACCEPT,
                        () -> AccountService.friend(entry.uuid(), "accept")));
                add.accept(new PixelIconButton(x + w - 36, py + 5, 22, 22,
                    (entry.incoming() ? "Decline request from " : "Cancel request to ") + entry.name(),
                    PixelIconButton.Icon.CANCEL, () -> AccountService.friend(entry.uuid(), "remove")));
            }
            else
            {
                add.accept(new PixelIconButton(x + w - 88, py + 5, 22, 22,
                    "Call " + entry.name(), PixelIconButton.Icon.PLAY,
                    () -> {
                        // Starts the call first, then opens the call screen with the current
                        // screen passed to it.
                        VoiceFallback.call(entry.uuid());
                        Minecraft.getInstance().setScreen(new VoiceCallScreen(
                            Minecraft.getInstance().screen));
                    }));
                add.accept(new PixelIconButton(x + w - 62, py + 5, 22, 22,
                    "Remove " + entry.name(), PixelIconButton.Icon.REMOVE_FRIEND,
                    () -> AccountService.friend(entry.uuid(), "remove")));
                add.accept(new PixelIconButton(x + w - 36, py + 5, 22, 22,
                    "Block " + entry.name(), PixelIconButton.Icon.BLOCK,
                    () -> AccountService.friend(entry.uuid(), "block")));
            }
        }
    }

    /**
     * The offset is measured from the panel top stored in init.
     */
    private PixelButton sidebarAction(int offset, String label, boolean selected, Runnable action)
    {
        return new PixelButton(this.sidebar + SIDEBAR_X, this.y + offset,
            SIDEBAR_WIDTH, SIDEBAR_HEIGHT, label, selected, action);
    }

    /**
     * Blank queries are ignored, as is any call while the account service reports busy. The name
     * is sent with surrounding whitespace stripped.
     */
    public void submit()
    {
        String value = this.query.strip();
        if (!value.isEmpty() && !AccountService.busy())
            AccountService.addFriend(value);
    }

    /**
     * Blocked shows the whole blocked list. The other tabs read the friends list: Friends keeps
     * accepted entries and Requests keeps the rest.
     */
    private void filter()
    {
        List<AccountService.Friend> source = this.tab.equals("Blocked")
            ? AccountService.state().blocked() : AccountService.state().friends();
        this.rows = source.stream().filter(f -> this.tab.equals("Blocked") || f.accepted()
                == this.tab.equals("Friends"))
            .filter(f -> f.name().toLowerCase(Locale.ROOT).contains(this.query.toLowerCase(Locale.ROOT)))
            .sorted(Comparator.comparing(AccountService.Friend::online).reversed()
                .thenComparing(AccountService.Friend::name, String.CASE_INSENSITIVE_ORDER)).toList();
        // Clamps the index so the last page stays full. With 10 rows the largest index is 4,
        // showing rows 4 to 9; with six or fewer rows it becomes 0.
        this.scroll = Math.min(this.scroll, Math.max(0, this.rows.size() - 6));
    }

    public void render(GuiGraphicsExtractor g, int mx, int my)
    {
        int profileY = y + PROFILE_TOP;
        // The profile card fills the sidebar space between the Voice and Home buttons, drawn in
        // whichever theme style is active.
        if (UiTheme.classic()) UiTheme.button(g, sidebar + SIDEBAR_X, profileY, SIDEBAR_WIDTH, PROFILE_HEIGHT, false, false, true, 0.0F);
        else PixelStyle.box(g, sidebar + SIDEBAR_X, profileY, SIDEBAR_WIDTH, PROFILE_HEIGHT, PixelStyle.SURFACE, PixelStyle.LINE);
        MenuProfile.face(g, sidebar + 16, profileY + 6, 20);
        Font font = Minecraft.getInstance().font;
        PixelStyle.text(g, TextCache.trim(font, Minecraft.getInstance().getUser().getName(), 48),
            sidebar + 40, profileY + 7, PixelStyle.WHITE);
        PixelStyle.text(g, "You", sidebar + 40, profileY + 19, PixelStyle.GOLD);
        PixelStyle.text(g, TextCache.trim(font, MenuProfile.activity(), 72), sidebar + 16,
            profileY + 37, PixelStyle.MUTED);

        if (this.tab.equals("Privacy"))
        {
            PixelStyle.text(g, "YOUR PRIVACY", x, y + 54, PixelStyle.GOLD);
            PixelStyle.text(g, "Only accepted friends can see your presence.", x, y + 72, PixelStyle.MUTED);
            PixelStyle.text(g, "Off hides online status and last played time.", x, y + 112, PixelStyle.MUTED);
            PixelStyle.text(g, "Only shared while your online status is visible.", x, y + 152, PixelStyle.MUTED);
            PixelStyle.text(g, "Existing friends and pending requests stay available.", x, y + 192, PixelStyle.MUTED);
        }
        else
        {
            for (int i = this.scroll; i < Math.min(this.rows.size(), this.scroll + 6); i++)
            {
                AccountService.Friend entry = this.rows.get(i);
                int py = y + 83 + (i - this.scroll) * 36;
                PixelStyle.box(g, x, py, w - 7, 32, PixelStyle.SURFACE, PixelStyle.LINE);
                FriendHeads.draw(g, entry.uuid(), entry.name(), !entry.online(), x + 6, py + 7, 18);
                PixelStyle.text(g, TextCache.trim(font, entry.name(), w - 123), x + 31, py + 5, PixelStyle.WHITE);
                // Status is chosen in priority order. Blocked comes first, then the direction of a
                // pending request, then online with the server name when one is shared, and
                // otherwise the offline time.
                String status = this.tab.equals("Blocked") ? "Blocked"
                    : !entry.accepted() ? (entry.incoming() ? "Incoming request" : "Request sent")
                    : entry.online() ? (entry.server().isEmpty() ? "Online" : "Online | " + entry.server())
                    : offline(entry.lastSeen());
                PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, status, w - 123),
                    x + 31, py + 19, PixelStyle.MUTED);
            }
            if (this.rows.isEmpty())
                PixelStyle.center(g, this.tab.equals("Friends")
                    ? "Add a friend by their Minecraft name" : "Nothing here yet", x + w / 2, y + 166, PixelStyle.MUTED);
            // Configured on each render with six visible out of the row count over 216 pixels, the
            // height of six 36-pixel rows. A drag sets the index and rebuilds so the row buttons
            // follow.
            this.bar.configure(x + w - 5, y + 83, 216, this.rows.size(), 6, this.scroll, value ->
            {
                this.scroll = value;
                this.rebuild.run();
            });
            this.bar.render(g, mx, my);
            // Counts only the filtered rows, for example "2 online  /  5 friends", with the tab
            // name lowercased.
            PixelStyle.text(g, this.rows.stream().filter(AccountService.Friend::online).count()
                + " online  /  " + this.rows.size() + " " + this.tab.toLowerCase(Locale.ROOT), x, y + 307, PixelStyle.MUTED);
        }
        PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, "You: " + MenuProfile.activity()
            + "  |  " + AccountService.status(), w), x, y + 324, PixelStyle.GOLD);
    }

    /**
     * The value is treated as Unix seconds, with 0 meaning unknown. Unknown times and gaps under
     * 30 minutes give plain "Offline". Otherwise the largest whole unit is used: 125 minutes gives
     * "2h" and 3000 minutes gives "2d".
     */
    private static String offline(long last)
    {
        long minutes = (System.currentTimeMillis() / 1000L - last) / 60L;
        if (last == 0L || minutes < 30L) return "Offline";
        String value = minutes >= 1440L ? minutes / 1440L + "d" : minutes >= 60L ? minutes / 60L + "h" : minutes + "m";
        return "Offline | Last played " + value + " ago";
    }

    public boolean click(double mx, double my, int button)
    {
        return this.bar.click(mx, my, button);
    }

    public boolean drag(double my)
    {
        return this.bar.drag(my);
    }

    public void release()
    {
        this.bar.release();
    }

    /**
     * Each wheel event moves one row: up for a positive amount, down otherwise. The result is
     * clamped to the same range filter uses, and a rebuild happens only when the index actually
     * changes.
     */
    public void scroll(double amount)
    {
        int next = Math.max(0, Math.min(Math.max(0, this.rows.size() - 6), this.scroll + (amount > 0 ? -1 : 1)));
        if (next != this.scroll)
        {
            this.scroll = next;
            this.rebuild.run();
        }
    }

    public String query()
    {
        return this.query;
    }

    public EditBox search()
    {
        return this.search;
    }

    /**
     * Shared by the profile toggles, so each change is persisted through one call.
     */
    private static void save()
    {
        PixoClient.saveAsync(null);
    }
}
