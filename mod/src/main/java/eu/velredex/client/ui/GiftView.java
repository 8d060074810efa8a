/*
 * Runs gifting as a two-step flow. The player picks an accepted friend from a paged sidebar of
 * seven, types an optional message, and presses the main button once to review, which fixes the
 * price, then again to send. init creates the widgets from the fields, and render draws the
 * summary, price, balance and a status line. Changing the recipient or message drops any review
 * and creates a new request id, while retrying a submitted gift keeps the same id. The sent flag
 * locks the recipient buttons, message box and main button until the player retries.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.AccountService;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Gifting workspace: pick a friend, add a message, review and send the gift. */
public final class GiftView
{
    /**
     * Product key used to look up the name and price in every init and render.
     */
    private final String item;
    private UUID recipient;
    private String message = "";
    /**
     * Identifies one gift attempt. It is replaced whenever the recipient or message changes, so an
     * edited gift never reuses the id of an earlier one.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * True after review: the price has been fixed and the next press of the main button sends.
     */
    private boolean confirming;
    private boolean sent;
    /**
     * Price captured at review; while confirming, the send call and the displayed price use it
     * instead of the live price.
     */
    private int price;
    private int page;
    private int x;
    private int y;
    private int w;
    private PixelButton send;
    private EditBox messageField;

    public EditBox messageField()
    {
        return this.messageField;
    }

    public GiftView(String item)
    {
        this.item = item;
    }

    public void init(int sidebar, int top, int contentX, int width,
                     Consumer<AbstractWidget> add, Runnable rebuild, Runnable locker)
    {
        this.x = contentX;
        this.y = top;
        this.w = width;
        List<AccountService.Friend> people = AccountService.state().friends().stream()
            .filter(AccountService.Friend::accepted).toList();
        // Clamps the page when the friend list shrinks. With 15 friends the last page is 14 / 7 =
        // 2; with none, Java division of -1 by 7 gives 0.
        this.page = Math.min(this.page, Math.max(0, (people.size() - 1) / 7));
        for (int i = this.page * 7; i < Math.min(people.size(), this.page * 7 + 7); i++)
        {
            AccountService.Friend friend = people.get(i);
            // Rows are 29 pixels apart, starting 56 below the top. Picking a friend clears any
            // review and makes a new request id.
            RecipientButton row = new RecipientButton(sidebar + 10, this.y + 56 + (i - this.page * 7) * 29, 84, 23,
                friend, friend.uuid().equals(this.recipient), () ->
                {
                    this.recipient = friend.uuid();
                    this.confirming = false;
                    this.requestId = UUID.randomUUID().toString();
                    rebuild.run();
                });
            // Once sent, the recipient cannot be changed until retry.
            row.active = !this.sent;
            add.accept(row);
        }
        PixelButton prev = new PixelButton(sidebar + 10, this.y + 270, 39, 20, "<",
            false, () -> { if (this.page > 0) { this.page--; rebuild.run(); } });
        prev.active = this.page > 0;
        add.accept(prev);
        PixelButton next = new PixelButton(sidebar + 55, this.y + 270, 39, 20, ">",
            false, () -> { if ((this.page + 1) * 7 < people.size()) { this.page++; rebuild.run(); } });
        next.active = (this.page + 1) * 7 < people.size();
        add.accept(next);
        add.accept(new PixelButton(sidebar + 10, this.y + 308, 84, 20, "< Locker", false, locker));

        EditBox line = new EditBox(Minecraft.getInstance().font, this.x + 16, this.y + 144,
            this.w - 32, 22, Component.literal("Gift message"));
        this.messageField = line;
        line.setMaxLength(160);
        line.setHint(Component.literal("A message for your friend (optional)"));
        line.setValue(this.message);
        // The message is locked while reviewing, so the reviewed text is what gets sent; Edit gift
        // unlocks it.
        line.setEditable(!this.sent && !this.confirming);
        // Any change invalidates the review and takes a new request id.
        line.setResponder(value ->
        {
            this.message = value;
            this.confirming = false;
            this.requestId = UUID.randomUUID().toString();
        });
        add.accept(line);
        AccountService.Product product = AccountService.product(this.item);
        this.send = new PixelButton(this.x + 14, this.y + 224, this.w - 28, 23,
            this.sent ? "Gift submitted" : this.confirming ? "Send gift for " + this.price + " Coins"
                : "Review gift", true, () ->
            {
                // The first press only moves to review; if the product cannot be found, the view
                // stays in the editing state.
                if (!this.confirming)
                {
                    AccountService.Product current = AccountService.product(this.item);
                    if (current != null)
                    {
                        this.price = current.price();
                        this.confirming = true;
                        rebuild.run();
                    }
                    return;
                }
                // Sends the frozen price together with the request id, so the send matches what
                // was reviewed.
                AccountService.gift(this.item, this.recipient, this.message, this.requestId, this.price);
                this.sent = true;
                rebuild.run();
            });
        // The recipient must still be among the accepted friends. While confirming, the coin check
        // uses the frozen price: with 500 fixed at review, a balance of 480 disables sending even
        // if the live price drops.
        this.send.active = !this.sent && AccountService.canGift() && product != null
            && product.purchasable()
            && people.stream().anyMatch(candidate -> candidate.uuid().equals(this.recipient))
            && AccountService.state().coins() >= (this.confirming ? this.price : product.price());
        add.accept(this.send);
        if (this.confirming && !this.sent)
            add.accept(new PixelButton(this.x + 14, this.y + 255, this.w - 28, 20,
                "Edit gift", false, () -> { this.confirming = false; rebuild.run(); }));
        // Retry appears only after a submission, when nothing is pending and the service status is
        // not "Gift sent". It clears only the sent flag, so a resend reuses the same request id
        // and message.
        if (this.sent && !AccountService.mutationPending()
            && !AccountService.status().equals("Gift sent"))
            add.accept(new PixelButton(this.x + 14, this.y + 255, this.w - 28, 20,
                "Retry this gift", false,
                () -> { this.sent = false; rebuild.run(); }));
    }

    public void render(GuiGraphicsExtractor g)
    {
        AccountService.Product product = AccountService.product(this.item);
        PixelStyle.box(g, this.x, this.y + 48, this.w, 247, PixelStyle.SURFACE, PixelStyle.LINE);
        PixelStyle.icon(g, "mail", this.x + 14, this.y + 62, 2, -1);
        PixelStyle.text(g, product == null ? "Gift" : product.name(), this.x + 54, this.y + 65,
            PixelStyle.WHITE);
        AccountService.Friend friend = AccountService.state().friends().stream()
            .filter(value -> value.uuid().equals(this.recipient)).findFirst().orElse(null);
        if (friend != null)
            FriendHeads.draw(g, friend.uuid(), friend.name(), !friend.online(),
                this.x + 14, this.y + 100, 18);
        PixelStyle.text(g, friend == null ? "Choose a Velredex friend on the left"
            : "To: " + friend.name(), this.x + (friend == null ? 14 : 38), this.y + 105, PixelStyle.WHITE);
        PixelStyle.text(g, "Your message", this.x + 14, this.y + 128, PixelStyle.MUTED);
        // Shows the frozen price while confirming, otherwise the live price, or 0 if the product
        // is unknown.
        int value = this.confirming ? this.price : product == null ? 0 : product.price();
        PixelStyle.text(g, "Price: " + value + " Coins", this.x + 14, this.y + 185, PixelStyle.WHITE);
        PixelStyle.text(g, "Your balance: " + AccountService.state().coins() + " Coins",
            this.x + 14, this.y + 203, PixelStyle.MUTED);
        // After sending, the service status is shown. Before that, the first failing check wins:
        // connection, gift support, a pending action, coins, then having an accepted friend, with
        // an informational note last.
        String status = this.sent ? AccountService.status()
            : !AccountService.connected() ? "Sign in to Velredex to send gifts."
            : !AccountService.giftSupported() ? "Gifting requires the updated account service."
            : AccountService.mutationPending() ? "Please wait for the current action."
            : product != null && AccountService.state().coins() < product.price()
                ? "Not enough Coins for this gift." : AccountService.state().friends().stream()
                    .noneMatch(AccountService.Friend::accepted) ? "Add a Velredex friend before sending a gift."
                    : "Your friend has 15 days to accept. Declined or expired gifts refund your Coins.";
        int row = this.y + 309;
        // The status is wrapped to the panel width, and each line is drawn 12 pixels below the
        // previous one.
        for (FormattedCharSequence line : Minecraft.getInstance().font.split(Component.literal(status), this.w))
        {
            g.text(Minecraft.getInstance().font, line, this.x, row, PixelStyle.MUTED, false);
            row += 12;
        }
    }

    /**
     * Sidebar row showing a friend's head and trimmed name, with the full name in a tooltip.
     */
    public static final class RecipientButton extends Button
    {
        private final AccountService.Friend friend;
        private final boolean chosen;

        RecipientButton(int x, int y, int w, int h, AccountService.Friend friend, boolean chosen, Runnable action)
        {
            // A click runs the action, then plays the UI click sound; the default press sound is
            // silenced below so only one sound plays.
            super(x, y, w, h, Component.literal(friend.name()), b -> { action.run(); UiSounds.click(); }, DEFAULT_NARRATION);
            this.friend = friend;
            this.chosen = chosen;
            setTooltip(Tooltip.create(Component.literal(friend.name())));
        }

        @Override
        public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial)
        {
            UiTheme.button(g, getX(), getY(), this.width, this.height, this.chosen, isHovered(), this.active);
            // The head is 16 pixels and centred vertically, so in a 23-pixel row it starts 3
            // pixels down.
            FriendHeads.draw(g, this.friend.uuid(), this.friend.name(), !this.friend.online(),
                getX() + 4, getY() + (this.height - 16) / 2, 16);
            PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, this.friend.name(), this.width - 28),
                getX() + 24, getY() + (this.height - 8) / 2 - 1, UiTheme.buttonText(isHovered(), this.active));
        }

        @Override
        public void playDownSound(SoundManager manager) { }
    }
}
