/*
 * Builds a top bar for a screen, made of a row of small link buttons, a mini-games button and an
 * account button that opens a two-entry dropdown for refreshing or switching accounts. The
 * constructor creates every widget and passes each one to the add callback. position() must then
 * run with the screen width to place the widgets, and it returns the y coordinate below the link
 * rows. The dropdown's state is account.expanded plus a Transition, and updateDropdown derives the
 * entries' field_22764 and field_22763 from that state and from busy. The entries draw nothing in
 * the normal pass. The screen calls renderDropdown afterwards so they draw on top, and it routes
 * clicks through mouseClicked or outsideClick so that a click elsewhere collapses the dropdown.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.SharedAccounts;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1144;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public final class MultiplayerNavigation {
    /**
     * The three arrays are parallel, so index i of LABELS, ICONS and URLS describes one link
     * button. They must keep equal lengths, because the constructor's loop is bounded by
     * LABELS.length only.
     */
    private static final String[] LABELS = {"Discord", "Website", "YouTube", "Instagram", "TikTok", "X"};
    private static final String[] ICONS = {
            "social_discord", "social_web", "social_youtube", "social_instagram", "social_tiktok", "social_x"};
    private static final String[] URLS = {
            "https://discord.gg/example", "https://website.example/", "https://www.youtube.com/@example",
            "https://www.instagram.com/example/", "https://www.tiktok.com/@example", "https://x.com/example"};

    private final List<NavButton> buttons = new ArrayList<>();
    private final AccountButton account;
    private final NavButton refresh;
    private final NavButton change;
    private final NavButton games;
    /**
     * Code that reads this transition treats its amount as 0 when collapsed and 1 when fully open,
     * as the 0.001 threshold and the 1 - amount slide offset show.
     */
    private final Transition dropdown = new Transition(160L);
    private final class_437 origin;
    /**
     * True while a refresh is in flight. It disables both dropdown entries and makes
     * refreshCurrent return immediately.
     */
    private boolean busy;

    public boolean expanded() {
        return account.expanded;
    }

    /**
     * Samples the transition at the current nanoTime, with account.expanded as the target state.
     */
    private float dropdownAmount() {
        return dropdown.update(account.expanded, System.nanoTime(), MenuEffects.animated());
    }

    private void toggleAccount() {
        account.expanded = !account.expanded;
        updateDropdown();
    }

    private void updateDropdown() {
        // While closing, the entries keep field_22764 as long as more than 0.001 of the animation
        // remains, so they can fade out. They only get field_22763 while the dropdown is actually
        // expanded.
        boolean shown = account.expanded || dropdownAmount() > 0.001F;
        refresh.field_22764 = change.field_22764 = shown;
        // The refresh entry additionally requires both class_310.method_1551().field_1687 and
        // method_1562() to be null; if either is set, the entry stays disabled.
        refresh.field_22763 = account.expanded && !busy && class_310.method_1551().field_1687 == null
                && class_310.method_1551().method_1562() == null;
        change.field_22763 = account.expanded && !busy;
    }

    public void outsideClick(double x, double y) {
        // inside() ignores entries whose field_22764 is false, so a hidden entry never keeps the
        // dropdown open.
        if (account.expanded && !inside(account, x, y) && !inside(refresh, x, y) && !inside(change, x, y)) {
            toggleAccount();
        }
    }

    /**
     * Clicks are checked against the account button first and then, while expanded, against the
     * two entries. A click on a disabled entry is still consumed by returning true, so it does not
     * reach widgets underneath. Any other click collapses the dropdown and returns false so the
     * caller keeps handling it.
     */
    public boolean mouseClicked(class_11909 event, boolean doubleClick) {
        if (inside(account, event.comp_4798(), event.comp_4799())) return account.method_25402(event, doubleClick);
        if (account.expanded) {
            for (NavButton button : List.of(refresh, change)) {
                if (inside(button, event.comp_4798(), event.comp_4799())) {
                    if (button.field_22763) button.method_25402(event, doubleClick);
                    return true;
                }
            }
        }
        outsideClick(event.comp_4798(), event.comp_4799());
        return false;
    }

    public static void renderDropdown(class_437 screen, class_332 g, int mx, int my, float delta) {
        // Nothing is drawn while a PixoTitleScreen shows its daily modal, so the dropdown cannot
        // cover that modal.
        if (screen instanceof PixoTitleScreen title && title.hasDailyModal()) return;
        for (class_364 child : screen.method_25396()) {
            if (child instanceof DropdownButton button && button.field_22764) {
                button.renderOverlay(g, mx, my, delta);
            }
        }
    }

    /**
     * Half-open hit test: a button at x 100 with width 20 covers 100 through 119. The test is
     * always false when field_22764 is false.
     */
    private static boolean inside(class_4185 b, double x, double y) {
        return b.field_22764
                && x >= b.method_46426()
                && x < b.method_46426() + b.method_25368()
                && y >= b.method_46427()
                && y < b.method_46427() + b.method_25364();
    }

    public MultiplayerNavigation(class_437 origin, Runnable multiplayer, Consumer<class_4185> add) {
        // Delegates with social set to true, so the link buttons are always created.
        this(origin, add, true);
    }

    /**
     * Widgets are added in a fixed order: account, refresh, change, then the link buttons when
     * social is true, then games. Both entries start hidden and inactive until position() calls
     * updateDropdown.
     */
    public MultiplayerNavigation(class_437 origin, Consumer<class_4185> add, boolean social) {
        this.origin = origin;
        account = new AccountButton(this::toggleAccount);
        refresh = new DropdownButton("Refresh account", "refresh", this::refreshCurrent);
        change = new DropdownButton("Switch account", "profiles", () -> {
            // Collapses the dropdown and updates the entry flags before opening AccountsScreen
            // with origin.
            account.expanded = false;
            updateDropdown();
            class_310.method_1551().method_1507(new AccountsScreen(origin, false));
        });
        refresh.field_22764 = change.field_22764 = false;
        refresh.field_22763 = change.field_22763 = false;
        add.accept(account);
        add.accept(refresh);
        add.accept(change);
        for (int i = 0; social && i < LABELS.length; i++) {
            // The loop counter is copied into a final local so the lambda can capture it.
            final int index = i;
            NavButton button = new NavButton(LABELS[i], ICONS[i], URLS[i], () -> class_156.method_668().method_673(URI.create(URLS[index])));
            buttons.add(button);
            add.accept(button);
        }
        games = new NavButton("Mini games", "controller", "Flappy Lynx and Snake", () ->
                class_310.method_1551().method_1507(new ArcadeScreen(origin)));
        add.accept(games);
    }

    /**
     * A non-static inner class, so it can read account and dropdownAmount of the navigation that
     * owns it.
     */
    private final class DropdownButton extends NavButton {
        DropdownButton(String text, String icon, Runnable action) {
            super(text, icon, text, action);
            // Replaces the tooltip value that NavButton's constructor passed to method_47400 with
            // null.
            method_47400(null);
        }

        // Drawn only through renderOverlay so the dropdown stays on top of other widgets.
        @Override
        public void method_75752(class_332 g, int mx, int my, float delta) {}

        private void renderOverlay(class_332 g, int mx, int my, float delta) {
            // Once the dropdown is collapsed and the amount has fallen below 0.001, the entry
            // clears its own flags and draws nothing. Otherwise it slides up by 4 * (1 - amount)
            // pixels and fades by amount; at 0.5 it sits 2 pixels up at half opacity.
            float amount = dropdownAmount();
            if (!account.expanded && amount < 0.001F) {
                field_22764 = field_22763 = false;
                return;
            }
            g.method_71048();
            g.method_51448().pushMatrix();
            g.method_51448().translate(0, -4 * (1 - amount));
            // push returns the previous opacity, which pop restores. This pair and the matrix
            // push/pop must stay matched, or later drawing inherits the fade or offset.
            float old = UiOpacity.push(g, amount);
            super.method_75752(g, mx, my, delta);
            float hover = MenuEffects.hover("account-action:" + System.identityHashCode(this), method_49606());
            // The label is trimmed to width - 29 and drawn at x + 23, leaving room for the icon on
            // the left.
            PixelStyle.text(g, TextCache.trim(class_310.method_1551().field_1772, method_25369().getString(), method_25368() - 29), method_46426() + 23, method_46427() + 7, UiTheme.buttonText(false, field_22763, hover));
            UiOpacity.pop(g, old);
            g.method_51448().popMatrix();
        }
    }

    private void refreshCurrent() {
        if (busy) return;
        busy = true;
        refresh.method_25355(class_2561.method_43470("Refreshing..."));
        updateDropdown();
        // whenComplete runs on whichever thread completes the future, so the state reset is handed
        // to class_310.method_1551().execute. On failure, AccountsScreen is opened with the error
        // message only if field_1755 is still origin; otherwise the error is dropped.
        SharedAccounts.refresh(SharedAccounts.currentId()).whenComplete((ignored, error) ->
                class_310.method_1551().execute(() -> {
                    busy = false;
                    refresh.method_25355(class_2561.method_43470("Refresh account"));
                    updateDropdown();
                    if (error != null && class_310.method_1551().field_1755 == origin) {
                        class_310.method_1551().method_1507(new AccountsScreen(origin, SharedAccounts.message(error)));
                    }
                }));
    }

    public int position(int width) {
        return position(width, 6);
    }

    public int position(int width, int inset) {
        // The account width is the name's text width plus 48, clamped to between 132 and 152. A
        // 60-pixel name gives 108, which is raised to 132; a 120-pixel name gives 168, which is
        // capped at 152.
        int aw = Math.min(152, Math.max(132, class_310.method_1551().field_1772
                .method_1727(class_310.method_1551().method_1548().method_1676()) + 48));
        // The account button is right-aligned with the given inset. games sits 24 pixels to its
        // left, and the two entries stack below it at y 29 and 53 with the same width.
        account.method_48229(width - aw - inset, 6);
        account.method_25358(aw);
        games.method_48229(account.method_46426() - 24, 6);
        refresh.method_48229(account.method_46426(), 29);
        refresh.method_25358(aw);
        change.method_48229(account.method_46426(), 53);
        change.method_25358(aw);
        updateDropdown();
        int x = 6;
        int y = 6;
        // Link buttons flow right from x 6, each 20 wide with a 4-pixel gap. A button wraps to a
        // new row 24 lower when it would come within 6 pixels of games, and x > 6 guarantees each
        // row holds at least one button. With one row the method returns 44.
        for (NavButton button : buttons) {
            int w = 20;
            if (x > 6 && x + w > games.method_46426() - 6) {
                x = 6;
                y += 24;
            }
            button.method_48229(x, y);
            button.method_25358(w);
            x += w + 4;
        }
        return y + 38;
    }

    /**
     * A 20x20 base button whose click runs the action and then UiSounds.tab(). Its tooltip shows
     * the label and url on two lines.
     */
    public static class NavButton extends class_4185 {
        private final String icon;

        NavButton(String text, String icon, String url, Runnable action) {
            super(0, 0, 20, 20, class_2561.method_43470(text),
                    b -> {
                        action.run();
                        UiSounds.tab();
                    }, field_40754);
            this.icon = icon;
            method_47400(class_7919.method_47407(class_2561.method_43470((text + "\n" + url))));
        }

        @Override public void method_25354(class_1144 manager) {}

        @Override public void method_75752(class_332 g, int mx, int my, float delta) {
            UiTheme.sync();
            UiTheme.button(g, method_46426(), method_46427(), field_22758, field_22759, false, method_49606(), field_22763);
            // The icon is centred on square buttons (width 20 gives offset 2) and placed 4 pixels
            // from the left on wider ones, leaving space for a label at x + 23.
            PixelStyle.icon(g, icon, method_46426() + (field_22758 == field_22759 ? (field_22758 - 16) / 2 : 4), method_46427() + (field_22759 - 16) / 2, 2, -1);
        }
    }

    private static final class AccountButton extends NavButton {
        /**
         * This is the only state of the dropdown. The click action toggles it, and updateDropdown
         * and the drawing code read it.
         */
        boolean expanded;
        AccountButton(Runnable action) {super("Account: " + class_310.method_1551().method_1548().method_1676(), "profile", "Current account", action);}
        @Override public void method_75752(class_332 g, int mx, int my, float delta) {
            UiTheme.sync();
            UiTheme.button(g, method_46426(), method_46427(), field_22758, field_22759, expanded, method_49606(), field_22763);
            MenuProfile.face(g, method_46426() + 3, method_46427() + (field_22759 - 16) / 2, 16);
            var font = class_310.method_1551().field_1772;
            float hover = MenuEffects.hover("account-label:" + System.identityHashCode(this), method_49606());
            int ink = UiTheme.buttonText(expanded, field_22763, hover);
            // The name is trimmed to width - 42 to leave room for the face on the left and the
            // divider and arrow on the right.
            String s = TextCache.trim(font, class_310.method_1551().method_1548().method_1676(), field_22758 - 42);
            PixelStyle.text(g, s, method_46426() + 23, method_46427() + (field_22759 - 9) / 2, ink);
            // The two-pixel divider sits 21 pixels from the right edge: a dark column, then a
            // column whose shade depends on UiTheme.dark().
            int divider = method_46426() + field_22758 - 21;
            g.method_25294(divider, method_46427() + 2, divider + 1, method_46427() + field_22759 - 2, 0xFF282828);
            g.method_25294(divider + 1, method_46427() + 2, divider + 2, method_46427() + field_22759 - 2, UiTheme.dark() ? 0xFF666666 : 0xFFF0F0F0);
            // Small arrow that points down when collapsed and up when expanded.
            int x = divider + 7;
            int y = method_46427() + (field_22759 - 4) / 2;
            // Row j spans x + j to x + 7 - j, giving widths of 7, 5, 3 and 1. When expanded, the
            // rows are drawn in reverse order, which flips the arrow.
            for (int j = 0; j < 4; ++j) {
                int row = expanded ? 3 - j : j;
                g.method_25294(x + j, y + row, x + 7 - j, y + row + 1, ink);
            }
        }
    }
}
