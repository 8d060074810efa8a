/*
 * Runs a two-step gift flow for one item: pick an accepted friend from a paged sidebar, optionally
 * type a message, press once to lock the current price, then press again to submit. init rebuilds
 * the widgets from fields that persist across rebuilds (recipient, message, price, page,
 * confirming, sent). render draws the summary and a status line from those fields plus live
 * account state. Changing the recipient or message drops confirmation and issues a new requestId,
 * while Retry reuses the existing one.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.AccountService;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/** Focused gifting workflow. */
public final class GiftView {
    private final String item;
    private UUID recipient;
    private String message = "";
    /**
     * Sent with the gift; regenerated whenever recipient or message changes, kept across Retry.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * confirming means the price is locked and the next press submits; sent means a submission was
     * made and editing is frozen.
     */
    private boolean confirming, sent;
    /**
     * price is the snapshot taken on review; page selects a block of 7 recipients.
     */
    private int price, page;
    private int x, y, w;
    private PixelButton send;
    private class_342 messageField;
    public class_342 messageField() { return messageField; }

    public GiftView(String item) { this.item = item; }

    public void init(int left, int top, int contentX, int width,
                     Consumer<class_339> add, Runnable rebuild, Runnable back) {
        x = contentX; y = top; w = width;
        List<AccountService.Friend> friends = AccountService.state().friends().stream()
                .filter(AccountService.Friend::accepted).toList();
        // Clamps the page when the list shrinks: 15 friends gives at most (14)/7 = 2, and 0
        // friends gives (-1)/7 = 0 through Java truncation, so page never goes negative.
        page = Math.min(page, Math.max(0, (friends.size() - 1) / 7));
        for (int i = page * 7; i < Math.min(friends.size(), page * 7 + 7); i++) {
            AccountService.Friend f = friends.get(i);
            // Recipient buttons stack 29 pixels apart from y + 56 on the current page.
            RecipientButton b = new RecipientButton(left + 10, y + 56 + (i - page * 7) * 29, 84, 23, f,
                    f.uuid().equals(recipient), () -> {
                        recipient = f.uuid();
                        confirming = false;
                        requestId = UUID.randomUUID().toString();
                        rebuild.run();
                    });
            // Recipient choice is frozen once a gift has been submitted.
            b.field_22763 = !sent;
            add.accept(b);
        }
        var previous = new PixelButton(left + 10, y + 270, 39, 20, "<", false, () -> {
            if (page > 0) { page--; rebuild.run(); }
        });
        // Each arrow is enabled only when a page exists in its direction; the lambdas recheck the
        // same bound.
        previous.field_22763 = page > 0;
        add.accept(previous);
        var next = new PixelButton(left + 55, y + 270, 39, 20, ">", false, () -> {
            if ((page + 1) * 7 < friends.size()) { page++; rebuild.run(); }
        });
        next.field_22763 = (page + 1) * 7 < friends.size();
        add.accept(next);
        add.accept(new PixelButton(left + 10, y + 308, 84, 20, "< Locker", false, back));
        var field = new class_342(
                class_310.method_1551().field_1772,
                x + 16, y + 144, w - 32, 22, class_2561.method_43470("Gift message"));
        messageField = field;
        field.method_1880(160);
        field.method_47404(class_2561.method_43470("A message for your friend (optional)"));
        field.method_1852(message);
        // Editing is allowed only while drafting, neither confirming nor sent.
        field.method_1888(!sent && !confirming);
        field.method_1863(value -> { message = value; confirming = false;
            requestId = UUID.randomUUID().toString(); });
        add.accept(field);
        AccountService.Product product = AccountService.product(item);
        // The label follows the flow: Review, then Send with the locked price, then Gift
        // submitted.
        send = new PixelButton(x + 14, y + 224, w - 28, 23,
                sent ? "Gift submitted" : confirming ? "Send gift for " + price + " Coins" : "Review gift", true, () -> {
                    // The first press snapshots the current price; if the product is unknown, the
                    // view stays unconfirmed.
                    if (!confirming) {
                        AccountService.Product current = AccountService.product(item);
                        if (current != null) { price = current.price(); confirming = true; rebuild.run(); }
                        return;
                    }
                    // Submits with the snapshotted price and marks sent right away, before any
                    // result is known.
                    AccountService.gift(item, recipient, message, requestId, price);
                    sent = true;
                    rebuild.run();
                });
        // Needs a chosen recipient that is still an accepted friend and enough coins, measured
        // against the locked price while confirming and the list price otherwise. product != null
        // precedes product.price() so the chain stops first.
        send.field_22763 = !sent && AccountService.canGift() && product != null && product.purchasable()
                && friends.stream().anyMatch(candidate -> candidate.uuid().equals(recipient))
                && AccountService.state().coins() >= (confirming ? price : product.price());
        add.accept(send);
        if (confirming && !sent) add.accept(new PixelButton(x + 14, y + 255, w - 28, 20,
                "Edit gift", false, () -> { confirming = false; rebuild.run(); }));
        // Retry appears once no mutation is pending and the status is not "Gift sent"; it only
        // clears sent, so the same requestId goes out again.
        if (sent && !AccountService.mutationPending()
                && !AccountService.status().equals("Gift sent")) {
            add.accept(new PixelButton(x + 14, y + 255, w - 28, 20, "Retry this gift", false, () -> {
                sent = false; rebuild.run();
            }));
        }
    }

    public void render(class_332 g) {
        AccountService.Product p = AccountService.product(item);
        PixelStyle.box(g, x, y + 48, w, 247, PixelStyle.SURFACE, PixelStyle.LINE);
        PixelStyle.icon(g, "mail", x + 14, y + 62, 2, 0xFFFFFFFF);
        PixelStyle.text(g, p == null ? "Gift" : p.name(), x + 54, y + 65, PixelStyle.WHITE);
        // Looked up among all friends, not just accepted ones, for the heading.
        AccountService.Friend friend = AccountService.state().friends().stream()
                .filter(f -> f.uuid().equals(recipient))
                .findFirst().orElse(null);
        if (friend != null) FriendHeads.draw(g, friend.uuid(), friend.name(), !friend.online(), x + 14, y + 100, 18);
        PixelStyle.text(g, friend == null ? "Choose a Velredex friend on the left" : "To: " + friend.name(),
                x + (friend == null ? 14 : 38), y + 105, PixelStyle.WHITE);
        PixelStyle.text(g, "Your message", x + 14, y + 128, PixelStyle.MUTED);
        // Shows the locked price while confirming, otherwise the live price or 0 when the product
        // is unknown.
        PixelStyle.text(g, "Price: " + (confirming ? price : p == null ? 0 : p.price()) + " Coins",
                x + 14, y + 185, PixelStyle.WHITE);
        PixelStyle.text(g, "Your balance: " + AccountService.state().coins() + " Coins", x + 14, y + 203, PixelStyle.MUTED);
        // After sending, the service status is shown. Otherwise, the first failing precondition
        // wins, in this order: connection, gift support, pending action, coins, any accepted
        // friend.
        String state = sent ? AccountService.status()
                : !AccountService.connected() ? "Sign in to Velredex to send gifts."
                : !AccountService.giftSupported() ? "Gifting requires the updated account service."
                : AccountService.mutationPending() ? "Please wait for the current action."
                : p != null && AccountService.state().coins() < p.price() ? "Not enough Coins for this gift."
                : AccountService.state().friends().stream().noneMatch(AccountService.Friend::accepted)
                    ? "Add a Velredex friend before sending a gift."
                    : "Your friend has 15 days to accept. Declined or expired gifts refund your Coins.";
        int cursorY = y + 309;
        // The state text is wrapped to width w and drawn 12 pixels per line from y + 309.
        for (class_5481 line : class_310.method_1551().field_1772
                .method_1728(class_2561.method_43470(state), w)) {
            g.method_51430(class_310.method_1551().field_1772, line, x, cursorY, PixelStyle.MUTED, false);
            cursorY += 12;
        }
    }

    /**
     * A recipient button that draws the theme frame, highlighted when chosen, the friend's head
     * and the name trimmed to width minus 28. A press runs the action and then UiSounds.click;
     * method_25354 is left empty, so only that handler's sound is issued. The full name is also
     * set as a class_7919 tooltip, since the drawn label may be trimmed.
     */
    public static final class RecipientButton extends class_4185 {
        private final AccountService.Friend friend;
        private final boolean chosen;
        RecipientButton(int x, int y, int w, int h, AccountService.Friend friend, boolean chosen, Runnable action) {
            super(x, y, w, h, class_2561.method_43470(friend.name()), b -> {
                action.run();
                UiSounds.click();
            }, field_40754);
            this.friend = friend;
            this.chosen = chosen;
            method_47400(class_7919.method_47407(class_2561.method_43470(friend.name())));
        }
        @Override public void method_75752(class_332 g, int mx, int my, float delta) {
            UiTheme.button(g, method_46426(), method_46427(), field_22758, field_22759, chosen, method_49606(),
                    field_22763);
            FriendHeads.draw(g, friend.uuid(), friend.name(), !friend.online(), method_46426() + 4,
                    method_46427() + (field_22759 - 16) / 2, 16);
            PixelStyle.text(g, TextCache.trim(class_310.method_1551().field_1772,
                    friend.name(), field_22758 - 28), method_46426() + 24, method_46427() + (field_22759 - 8) / 2 - 1,
                    UiTheme.buttonText(method_49606(), field_22763));
        }
        @Override public void method_25354(class_1144 manager) {}
    }
}
