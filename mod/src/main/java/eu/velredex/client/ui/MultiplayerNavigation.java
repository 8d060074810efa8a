/*
 * Builds and lays out a row of top-bar buttons for a screen: an account button whose arrow toggles
 * a two-item dropdown (refresh and switch account), optional social link buttons that open URIs,
 * and a mini games button. The constructor creates each button and hands it to the supplied add
 * callback. The owning screen must then call position with its width to place them, forward clicks
 * to mouseClicked, and call renderDropdown after its own widgets so the dropdown items draw on
 * top. The account button's expanded flag, the busy flag and a timed Transition together decide
 * whether the dropdown items are visible and clickable.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.SharedAccounts;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class MultiplayerNavigation {
    /**
     * These three arrays are read with the same index in the constructor, so they must keep equal
     * length and matching order; LABELS.length sets how many social buttons are made.
     */
    private static final String[] LABELS = {"Discord", "Website", "YouTube", "Instagram", "TikTok", "X"};
    private static final String[] ICONS = {
        "social_discord", "social_web", "social_youtube", "social_instagram", "social_tiktok", "social_x"
    };
    private static final String[] URLS = {
        "https://discord.gg/example",
        "https://community.example/",
        "https://www.youtube.com/@examplechannel",
        "https://www.instagram.com/examplechannel/",
        "https://www.tiktok.com/@examplechannel",
        "https://x.com/examplechannel"
    };

    private final List<NavButton> buttons = new ArrayList<>();
    private final AccountButton account;
    private final NavButton refresh;
    private final NavButton change;
    private final NavButton games;
    /**
     * Its update result, read through dropdownAmount, scales the dropdown's opacity and slide;
     * values under 0.001 are treated as fully closed.
     */
    private final Transition dropdown = new Transition(160L);
    private final Screen origin;
    /**
     * True while a refresh request is in flight; it deactivates both dropdown items and makes
     * refreshCurrent ignore repeat calls.
     */
    private boolean busy;

    public boolean expanded() {
        return account.expanded;
    }

    private float dropdownAmount() {
        return dropdown.update(account.expanded, System.nanoTime(), MenuEffects.animated());
    }

    private void toggleAccount() {
        account.expanded = !account.expanded;
        updateDropdown();
    }

    private void updateDropdown() {
        // Items stay visible while the closing animation is still running so they can fade out,
        // but they are only clickable while actually expanded.
        boolean shown = account.expanded || dropdownAmount() > 0.001f;
        refresh.visible = change.visible = shown;
        // Refresh is further limited to when no world is loaded and no server connection exists.
        refresh.active = account.expanded && !busy && Minecraft.getInstance().level == null && Minecraft.getInstance().getConnection() == null;
        change.active = account.expanded && !busy;
    }

    public void outsideClick(double mx, double my) {
        // Clicks on the account button or either dropdown item leave the menu open; the account
        // button's own action does the toggling.
        if (account.expanded && !inside(account, mx, my) && !inside(refresh, mx, my) && !inside(change, mx, my)) toggleAccount();
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (inside(account, event.x(), event.y())) return account.mouseClicked(event, doubleClick);
        // A hit on a visible dropdown item is consumed even when the item is inactive, so it
        // neither reaches widgets below nor closes the menu.
        if (account.expanded) for (NavButton item : List.of(refresh, change)) if (inside(item, event.x(), event.y())) { if (item.active) item.mouseClicked(event, doubleClick); return true; }
        outsideClick(event.x(), event.y());
        return false;
    }

    public static void renderDropdown(Screen screen, GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        // Nothing is drawn while the title screen shows its daily modal, so the items cannot cover
        // it.
        if (screen instanceof PixoTitleScreen title && title.hasDailyModal()) return;
        // DropdownButton has an empty extractContents, so this overlay pass is the only place
        // those items are drawn.
        for (GuiEventListener child : screen.children()) if (child instanceof DropdownButton item && item.visible) item.renderOverlay(graphics, mx, my, delta);
    }

    private static boolean inside(Button b, double x, double y) {
        // Hidden buttons never count as hit; the right and bottom edges are exclusive.
        return b.visible && x >= b.getX() && x < b.getX() + b.getWidth() && y >= b.getY() && y < b.getY() + b.getHeight();
    }

    /**
     * The multiplayer runnable is not used; this form always includes the social buttons.
     */
    public MultiplayerNavigation(Screen origin, Runnable multiplayer, Consumer<Button> add) {
        this(origin, add, true);
    }

    public MultiplayerNavigation(Screen origin, Consumer<Button> add, boolean social) {
        this.origin = origin;
        account = new AccountButton(this::toggleAccount);
        refresh = new DropdownButton("Refresh account", "refresh", this::refreshCurrent);
        // Closes the dropdown before opening the accounts screen, which gets origin to go back to.
        change = new DropdownButton("Switch account", "profiles", () -> { account.expanded = false; updateDropdown(); Minecraft.getInstance().setScreen(new AccountsScreen(origin, false)); });
        refresh.visible = change.visible = false;
        refresh.active = change.active = false;
        add.accept(account);
        add.accept(refresh);
        add.accept(change);
        // With social false the loop body never runs, so buttons stays empty and position places
        // nothing on the left.
        for (int i = 0; social && i < LABELS.length; i++) {
            final int index = i;
            NavButton button = new NavButton(LABELS[i], ICONS[i], URLS[i], () -> Util.getPlatform().openUri(URI.create(URLS[index])));
            buttons.add(button);
            add.accept(button);
        }
        games = new NavButton("Mini games", "controller", "Flappy Lynx and Snake",
            () -> Minecraft.getInstance().setScreen(new eu.velredex.client.ui.ArcadeScreen(origin)));
        add.accept(games);
    }

    private final class DropdownButton extends NavButton {
        DropdownButton(String label, String icon, Runnable action) {
            super(label, icon, label, action);
            // Removes the tooltip that the NavButton constructor set.
            setTooltip(null);
        }

        @Override
        public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        }

        /**
         * Once closed and the animation has reached zero, the item hides and deactivates itself,
         * so inside() ignores it; otherwise it draws on a new stratum, slid up by 4 pixels times
         * the remaining distance (amount 0.5 gives -2), at opacity scaled by amount.
         */
        private void renderOverlay(GuiGraphicsExtractor g, int mx, int my, float delta) {
            float amount = dropdownAmount();
            if (!account.expanded && amount < 0.001f) {
                visible = false;
                active = false;
                return;
            }
            g.nextStratum();
            g.pose().pushMatrix();
            g.pose().translate(0, -4.0F * (1.0F - amount));
            float old = UiOpacity.push(g, amount);
            super.extractContents(g, mx, my, delta);
            float hover = MenuEffects.hover("account-action:" + System.identityHashCode(this), isHovered());
            PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, getMessage().getString(), getWidth() - 29),
                getX() + 23, getY() + 7, UiTheme.buttonText(false, active, hover));
            // Opacity is restored before the matrix is popped, reversing the order they were
            // pushed.
            UiOpacity.pop(g, old);
            g.pose().popMatrix();
        }
    }

    private void refreshCurrent() {
        if (busy) return;
        busy = true;
        refresh.setMessage(Component.literal("Refreshing..."));
        updateDropdown();
        // The refresh completes off the client thread, so the result is handled through execute;
        // on error the accounts screen opens with the message only if the user is still on origin.
        SharedAccounts.refresh(SharedAccounts.currentId()).whenComplete((ignored, error) -> Minecraft.getInstance().execute(() -> {
            busy = false;
            refresh.setMessage(Component.literal("Refresh account"));
            updateDropdown();
            if (error != null && Minecraft.getInstance().screen == origin)
                Minecraft.getInstance().setScreen(new AccountsScreen(origin, SharedAccounts.message(error)));
        }));
    }

    public int position(int width) {
        return position(width, 6);
    }

    public int position(int width, int rightInset) {
        // Account width is the name width plus 48, clamped to 132..152: a 70-pixel name gives 118,
        // raised to 132; a 120-pixel name gives 168, cut to 152.
        int aw = Math.min(152, Math.max(132, Minecraft.getInstance().font.width(Minecraft.getInstance().getUser().getName()) + 48));
        account.setPosition(width - aw - rightInset, 6);
        account.setWidth(aw);
        // Games sits 24 pixels left of the account button: its 20-pixel width plus a 4-pixel gap.
        games.setPosition(account.getX() - 24, 6);
        // Dropdown items sit at y 29 and 53, a 24-pixel step below the account button at y 6, and
        // share its width.
        refresh.setPosition(account.getX(), 29);
        refresh.setWidth(aw);
        change.setPosition(account.getX(), 53);
        change.setWidth(aw);
        updateDropdown();
        int x = 6;
        int y = 6;
        for (NavButton b : buttons) {
            int w = 20;
            // Wraps when the next 20-pixel button would come within 6 pixels of the games button,
            // but never before the first button of a row, so even a very narrow screen places one
            // per row.
            if (x > 6 && x + w > games.getX() - 6) {
                x = 6;
                y += 24;
            }
            b.setPosition(x, y);
            b.setWidth(w);
            x += w + 4;
        }
        // Returns the lowest row's y plus 38; a single row gives 44.
        return y + 38;
    }

    private static final class AccountButton extends NavButton {
        /**
         * Toggled by the outer class; it drives the pressed look, the text colour and the arrow
         * direction.
         */
        boolean expanded;

        AccountButton(Runnable action) {
            super("Account: " + Minecraft.getInstance().getUser().getName(), "profile", "Current account", action);
        }

        @Override
        public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            UiTheme.sync();
            UiTheme.button(g, getX(), getY(), width, height, expanded, isHovered(), active);
            MenuProfile.face(g, getX() + 3, getY() + (height - 16) / 2, 16);
            var font = Minecraft.getInstance().font;
            float hover = MenuEffects.hover("account-label:" + System.identityHashCode(this), isHovered());
            int ink = UiTheme.buttonText(expanded, active, hover);
            // The name is trimmed to width minus 42 so it fits between the face at the left and
            // the arrow section at the right.
            String name = TextCache.trim(font, Minecraft.getInstance().getUser().getName(), width - 42);
            PixelStyle.text(g, name, getX() + 23, getY() + (height - font.lineHeight) / 2, ink);
            // The arrow section starts 21 pixels from the right edge, marked by a dark 1-pixel
            // line next to a lighter one.
            int split = getX() + width - 21;
            g.fill(split, getY() + 2, split + 1, getY() + height - 2, 0xFF282828);
            g.fill(split + 1, getY() + 2, split + 2, getY() + height - 2, UiTheme.dark() ? 0xFF666666 : 0xFFF0F0F0);
            // Small triangle arrow, flipped while the dropdown is open
            int ax = split + 7;
            int ay = getY() + (height - 4) / 2;
            for (int i = 0; i < 4; i++) {
                // Rows drawn top to bottom are 7, 5, 3 and 1 pixels wide, pointing down; when
                // expanded the rows are reversed so the tip points up.
                int row = expanded ? 3 - i : i;
                g.fill(ax + i, ay + row, ax + 7 - i, ay + row + 1, ink);
            }
        }
    }

    public static class NavButton extends Button {
        private final String icon;

        @Override
        public void playDownSound(SoundManager sounds) {
        }

        NavButton(String label, String icon, String tooltip, Runnable action) {
            super(0, 0, 20, 20, Component.literal(label), b -> { action.run(); eu.velredex.client.ui.UiSounds.tab(); }, DEFAULT_NARRATION);
            this.icon = icon;
            setTooltip(Tooltip.create(Component.literal(label + "\n" + tooltip)));
        }

        @Override
        public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            UiTheme.sync();
            UiTheme.button(g, getX(), getY(), width, height, false, isHovered(), active);
            // The icon is centred on square buttons; on wider ones such as the dropdown items it
            // sits 4 pixels from the left, leaving room for text at 23.
            PixelStyle.icon(g, icon, getX() + (width == height ? (width - 16) / 2 : 4), getY() + (height - 16) / 2, 2, -1);
        }
    }
}
