/*
 * Builds the inbox screen from three parts: a list of up to seven message buttons, a detail panel
 * for the selected notice, and action buttons that depend on the notice's type. init() runs on
 * every rebuild. It restores the selection by id, marks the selected notice as read once, clamps
 * the scroll and creates the widgets. It also stores the rebuild callback that scroll() and the
 * button actions later use, so it must run before them. render() draws the detail panel from the
 * same selection.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.cosmetics.CosmeticAssetManager;
import eu.velredex.client.emotes.EmotePreview;
import eu.velredex.client.network.AccountService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Master-detail message centre.
 */
public final class InboxView {
    /**
     * Id of the selected notice; an empty string means nothing is selected.
     */
    private String selected = "";
    /**
     * Id that readNotice was already sent for, so repeated rebuilds do not resend it before the
     * server's read flag arrives.
     */
    private String acknowledged = "";
    private int scroll;
    /**
     * declining puts a pending gift's buttons into a confirm-decline state.
     */
    private int x; private int y; private int w; private int left; private boolean declining; private Runnable rebuild;
    private final PixelScrollbar scrollbar = new PixelScrollbar();
    private final EmotePreview emotePreview = new EmotePreview();

    /**
     * Returns null when the selected id is no longer in the inbox, for example after a delete.
     */
    private AccountService.Notice selection() {
        return AccountService.inbox().stream().filter(n -> n.id().equals(selected)).findFirst().orElse(null);
    }

    public void init(int left, int top, int contentX, int width, Consumer<AbstractWidget> add, Runnable rebuild, Runnable back) {
        this.x = contentX; this.y = top; this.w = width; this.left = left; this.rebuild = rebuild;
        List<AccountService.Notice> rows = AccountService.inbox();
        // A missing selection falls back to the first row, and any half-finished decline is
        // cancelled.
        if (selection() == null) { selected = rows.isEmpty() ? "" : rows.getFirst().id(); declining = false; }
        AccountService.Notice current = selection();
        if (current != null && !current.read() && !acknowledged.equals(current.id()) && AccountService.connected()) { acknowledged = current.id(); AccountService.readNotice(current.id()); }
        // Keeps seven rows visible: with 10 rows, scroll ranges from 0 to 3.
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() - 7));
        scrollbar.configure(left + 97, top + 54, 199, rows.size(), 7, scroll, next -> { scroll = next; rebuild.run(); });
        // Creates the visible slice from scroll to scroll + 6, placing each row 29 units below the
        // previous one.
        for (int i = scroll; i < Math.min(rows.size(), scroll + 7); i++) {
            AccountService.Notice n = rows.get(i);
            // Clearing acknowledged lets the newly chosen notice be marked read on the next init.
            add.accept(new MessageButton(left + 10, top + 54 + (i - scroll) * 29, 84, 26, n, n.id().equals(selected), () -> { selected = n.id(); declining = false; acknowledged = ""; rebuild.run(); }));
        }
        PixelIconButton trash = new PixelIconButton(left + 10, top + 270, 26, 22, current != null && current.pending() ? "Accept or decline the gift before deleting" : "Delete message", PixelIconButton.Icon.TRASH, () -> { AccountService.inboxAction(selected, "delete"); declining = false; });
        // Delete is disabled for pending gifts, while disconnected, and while another mutation is
        // in flight.
        trash.active = current != null && !current.pending() && AccountService.connected() && !AccountService.mutationPending(); add.accept(trash);
        // Toggles the profile flag that InboxNotifications consults in-game, then saves in the
        // background.
        add.accept(new PixelIconButton(left + 42, top + 270, 26, 22, "In-game inbox notifications", PixelIconButton.Icon.NOTIFICATIONS, () -> { ClientConfig.Profile p = PixoClient.config().profile(); p.inboxNotifications = !p.inboxNotifications; PixoClient.saveAsync(null); }));
        add.accept(new PixelButton(left + 10, top + 308, 84, 20, "< Back", false, back));

        if (current != null && current.pending()) {
            // Each button is at most 130 wide; otherwise it takes half the remaining width after
            // margins.
            int bw = Math.min(130, (width - 38) / 2);
            // The decline flow takes two steps: Decline only flips declining, after which this
            // button reads Return gift and sends "reject", while the other reads Keep gift and
            // flips back.
            PixelButton accept = new PixelButton(x + 14, y + 264, bw, 22, declining ? "Return gift" : "Accept", !declining, () -> { AccountService.inboxAction(selected, declining ? "reject" : "accept"); declining = false; });
            PixelButton reject = new PixelButton(x + 24 + bw, y + 264, bw, 22, declining ? "Keep gift" : "Decline", false, () -> { declining = !declining; rebuild.run(); });
            accept.active = reject.active = AccountService.connected() && !AccountService.mutationPending();
            add.accept(accept); add.accept(reject);
        } else if (current != null && current.type().equals("friend_request")) {
            add.accept(new PixelButton(x + 14, y + 264, 145, 22, "Open friend requests", false, () -> Minecraft.getInstance().setScreen(PixelScreen.requests())));
        } else if (current != null && current.type().equals("world_invite")) {
            PixelButton join = new PixelButton(x + 14, y + 264, 145, 22, "Join world", true, () -> AccountService.openWorldInvite(selected, Minecraft.getInstance().screen));
            // Joining also requires the service to report hosting support.
            join.active = AccountService.connected() && AccountService.hostingSupported(); add.accept(join);
        }
    }

    public void scroll(double amount) {
        if (amount == 0) return;
        // Each wheel event moves exactly one row whatever its magnitude; a positive amount scrolls
        // up.
        int next = Math.clamp(scroll + (amount > 0 ? -1 : 1), 0, Math.max(0, AccountService.inbox().size() - 7));
        if (next != scroll) { scroll = next; rebuild.run(); }
    }
    public boolean click(double mx, double my, int button) { return scrollbar.click(mx, my, button); }
    public boolean drag(double my) { return scrollbar.drag(my); }
    public void release() { scrollbar.release(); }

    private static String kind(AccountService.Notice n) {
        // Short labels for the list and headline; any unrecognised type shows as "Reward".
        return switch (n.type()) { case "gift", "grant" -> "Gift"; case "rank" -> "Rank"; case "friend_request" -> "Request"; case "world_invite" -> "World"; case "gift_returned" -> "Returned"; default -> "Reward"; };
    }

    private static void face(GuiGraphicsExtractor g, AccountService.Notice n, int x, int y, int size) {
        // A sender that does not parse as a UUID falls back to the logo, centred. With size 26,
        // unit is 2, so the 26-unit logo gets zero offset.
        try { FriendHeads.draw(g, UUID.fromString(n.sender()), n.senderName(), false, x, y, size); }
        catch (IllegalArgumentException ex) { int unit = Math.max(1, size / 13); PixelStyle.logo(g, x + (size - 13 * unit) / 2, y + (size - 13 * unit) / 2, unit); }
    }

    public void render(GuiGraphicsExtractor g, int mx, int my) {
        List<AccountService.Notice> rows = AccountService.inbox();
        AccountService.Notice n = selection();
        Font font = Minecraft.getInstance().font;
        PixelStyle.box(g, x, y + 48, w, 250, PixelStyle.SURFACE, PixelStyle.LINE);
        if (n != null) {
            face(g, n, x + 14, y + 62, 26);
            PixelStyle.text(g, kind(n) + " from " + (n.senderName().isBlank() ? "Velredex" : n.senderName()), x + 51, y + 65, PixelStyle.WHITE);
            // Whole days left of a 15-day (1,296,000 s) window, rounded up: 14 days minus one
            // second still shows 14. Once the window has passed, the value is clamped to 0.
            long days = Math.max(0, (n.created() + 1_296_000L - System.currentTimeMillis() / 1000 + 86_399) / 86_400);
            String state = n.pending() ? "Waiting \u00b7 " + (days > 0 ? "expires in " + days + " day" + (days == 1 ? "" : "s") : "expired; refreshing...")
                    : n.delivery().equals("expired") ? "Expired \u00b7 returned to sender" : n.delivery().equals("rejected") ? "Declined \u00b7 returned to sender" : n.delivery().equals("accepted") ? "Accepted" : "Received";
            PixelStyle.text(g, state, x + 51, y + 80, n.pending() ? PixelStyle.GOLD : PixelStyle.MUTED);
            g.fill(x + 14, y + 99, x + w - 14, y + 100, PixelStyle.LINE);
            // A notice with an item gets a preview panel, and its text column shifts right to make
            // room.
            boolean preview = !n.item().isBlank();
            int tx = x + 14, tw = w - 28;
            if (preview) {
                PixelStyle.box(g, x + 14, y + 112, 96, 118, PixelStyle.PANEL, PixelStyle.LINE);
                if (n.item().startsWith("emote:")) emotePreview.draw(g, n.item(), x + 22, y + 120, 80, 86);
                else LockerView.drawExtra(g, n.item(), x + 22, y + 120, 80, 86);
                // "Loading..." is shown over any non-bundle item whose asset is not READY yet.
                if (!n.item().startsWith("bundle:") && CosmeticAssetManager.state(n.item()) != CosmeticAssetManager.State.READY)
                    PixelStyle.center(g, "Loading...", x + 62, y + 159, PixelStyle.MUTED);
                String label = n.rank().isBlank() ? "Cosmetic" : "Rank";
                PixelStyle.center(g, label, x + 62, y + 215, PixelStyle.MUTED);
                tx = x + 124; tw = w - 138;
                var product = AccountService.product(n.item());
                // The display name prefers the rank (with pixo+ shown as Pixo+), then the product
                // name, then the raw item id.
                String name = !n.rank().isBlank() ? n.rank().equals("pixo+") ? "Pixo+" : n.rank() : product == null ? n.item() : product.name();
                PixelStyle.text(g, TextCache.trim(font, name, tw), tx, y + 115, PixelStyle.WHITE);
            }
            int lineY = y + (preview ? 139 : 115);
            String body = n.body();
            if (body.isBlank()) body = n.pending() ? "A little something for you. Accept to add it to your account." : "Enjoy your gift!";
            for (FormattedCharSequence line : font.split(Component.literal(body), tw)) {
                // Wrapping stops once lines pass y + 221, keeping the body clear of the hint text
                // and the buttons below it.
                if (lineY > y + 221) break;
                g.text(font, line, tx, lineY, PixelStyle.WHITE, false); lineY += 12;
            }
            if (n.pending()) PixelStyle.text(g, declining ? "Decline this gift? Paid gifts refund the sender." : "Accept to unlock. Decline to return the gift.", x + 14, y + 246, PixelStyle.MUTED);
        } else {
            PixelStyle.icon(g, "mail", x + w / 2 - 8, y + 115, 2, -1);
            PixelStyle.center(g, "You're all caught up", x + w / 2, y + 155, PixelStyle.WHITE);
            PixelStyle.center(g, "Gifts, ranks and friend requests appear here.", x + w / 2, y + 175, PixelStyle.MUTED);
        }
        // The scrollbar appears only when there are more rows than the seven visible slots.
        if (rows.size() > 7) scrollbar.render(g, mx, my);
        PixelStyle.text(g, AccountService.unreadInbox() + " unread  /  " + rows.size() + " messages", x, y + 311, PixelStyle.MUTED);
        String status = !AccountService.connected() ? "Sign in to receive personal messages" : AccountService.mutationPending() ? "Saving..." : AccountService.status();
        // Routine statuses ("Saved", "Connected" or blank) are hidden; anything else is trimmed to
        // the panel width.
        if (!status.equals("Saved") && !status.equals("Connected") && !status.isBlank()) PixelStyle.text(g, TextCache.trim(font, status, w), x, y + 328, PixelStyle.MUTED);
    }

    /**
     * List entry that draws the sender's face, the kind, the date and a red unread dot; its action
     * plays UiSounds.click itself.
     */
    public static final class MessageButton extends Button {
        private final AccountService.Notice notice; private final boolean chosen;
        MessageButton(int x, int y, int w, int h, AccountService.Notice n, boolean chosen, Runnable action) {
            super(x, y, w, h, Component.literal(kind(n) + " from " + n.senderName()), b -> { action.run(); UiSounds.click(); }, DEFAULT_NARRATION);
            notice = n; this.chosen = chosen;
        }
        public void extractContents(GuiGraphicsExtractor g, int mx, int my, float tick) {
            UiTheme.button(g, getX(), getY(), width, height, chosen, isHovered(), active);
            InboxView.face(g, notice, getX() + 5, getY() + 5, 16);
            PixelStyle.text(g, kind(notice), getX() + 27, getY() + 5, PixelStyle.WHITE);
            // Dates use the local zone with English month names; a notice whose created value is 0
            // or less shows "Velredex" instead.
            String date = notice.created() > 0 ? Instant.ofEpochSecond(notice.created()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH)) : "Velredex";
            PixelStyle.text(g, date, getX() + 27, getY() + 15, chosen ? PixelStyle.WHITE : PixelStyle.MUTED);
            if (!notice.read()) g.fill(getX() + width - 6, getY() + 4, getX() + width - 3, getY() + 7, 0xFFE7495C);
        }
        /**
         * Left empty so a press does not play a second click on top of the action's
         * UiSounds.click.
         */
        public void playDownSound(SoundManager manager) {}
    }
}
