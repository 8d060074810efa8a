/*
 * Lists saved accounts from SharedAccounts with paging, selection, double-click switching,
 * two-step removal, refresh and add. Every asynchronous call goes through action(), which sets
 * busy and posts its completion back through class_310.method_1551().execute. On success that
 * completion calls load(), which fetches the list again, clears busy and repairs the selection.
 * After each state change the code calls method_41843. method_25426 derives every widget's
 * position and field_22763 flag from busy, selected, confirmRemove and offset.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.SharedAccounts;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** In-game launcher-style manager for saved Microsoft accounts. */
public final class AccountsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Starts from the cached list, so rows can be shown before list() completes.
     */
    private List<SharedAccounts.Account> accounts = SharedAccounts.cached();
    /**
     * confirmRemove holds the uuid armed for removal, and lastClicked holds the uuid of the
     * previous row click. An empty string means none.
     */
    private String status = "Loading saved accounts...", selected = SharedAccounts.currentId(), confirmRemove = "", lastClicked = "";
    private long lastClick;
    private boolean busy = true;
    private int x, y, w, h, offset, visibleRows;

    public AccountsScreen(class_437 parent, boolean refreshCurrent) {
        super(class_2561.method_43470("Accounts"));
        this.parent = parent;
        // When refreshCurrent is true, the current account is refreshed before the list loads.
        // Otherwise only the list loads.
        if (refreshCurrent) action(SharedAccounts.refresh(SharedAccounts.currentId()), "Account refreshed");
        else load("");
    }

    public AccountsScreen(class_437 parent, String status) {
        super(class_2561.method_43470("Accounts"));
        this.parent = parent;
        load(status);
    }

    private void load(String success) {
        SharedAccounts.list().whenComplete((list, error) -> class_310.method_1551().execute(() -> {
            busy = false;
            if (error == null) {
                accounts = list;
                // If the selected uuid is gone from the list, for example after removal, the
                // selection falls to the first account, or to "" when the list is empty.
                if (accounts.stream().noneMatch(account -> account.uuid().equals(selected)))
                    selected = accounts.isEmpty() ? "" : accounts.get(0).uuid();
                status = success.isEmpty() ? "Double-click an account or choose Switch." : success;
            } else {
                status = SharedAccounts.message(error);
            }
            // method_41843 is only called once field_22787 has been set.
            if (field_22787 != null) method_41843();
        }));
    }

    private void action(CompletableFuture<?> future, String success) {
        busy = true;
        confirmRemove = "";
        status = "Validating Minecraft account...";
        if (field_22787 != null) method_41843();
        // On success busy stays true until the follow-up load() finishes. On failure it is cleared
        // right here and the error message is shown.
        future.whenComplete((ignored, error) -> class_310.method_1551().execute(() -> {
            if (error == null) {
                load(success);
            } else {
                busy = false;
                status = SharedAccounts.message(error);
                if (field_22787 != null) method_41843();
            }
        }));
    }

    private void addAccount() {
        action(SharedAccounts.add(), "Account added. Choose Switch to use it.");
        // Overwrites the "Validating" text that action() just set, so the sign-in hint shows while
        // the add future is pending.
        status = "Complete sign-in in the Microsoft window.";
    }

    private boolean canSwitch() {
        // Switching needs an idle screen and a selection that is not already current, and both
        // field_1687 and method_1562() must be null.
        return !busy && !selected.isEmpty() && !selected.equals(SharedAccounts.currentId())
            && field_22787.field_1687 == null && field_22787.method_1562() == null;
    }

    private void switchSelected() {
        if (canSwitch()) action(SharedAccounts.select("select", selected), "Current account updated");
    }

    private void selectRow(SharedAccounts.Account account) {
        long now = System.nanoTime();
        // A second click on the same uuid within 300,000,000 ns (0.3 s) counts as a double click.
        // Clicks at 0 s and 0.25 s switch; 0 s and 0.4 s only select.
        boolean doubleClick = account.uuid().equals(lastClicked) && now - lastClick < 300_000_000L;
        lastClicked = account.uuid();
        lastClick = now;
        selected = account.uuid();
        confirmRemove = "";
        status = account.name() + (selected.equals(SharedAccounts.currentId()) ? " - current account" : " selected");
        // Clearing lastClicked stops a third quick click from counting as another double click.
        if (doubleClick) { lastClicked = ""; switchSelected(); }
        method_41843();
    }

    private void removeAccount() {
        // The first click arms removal for the selected uuid, and a second click on the same
        // selection removes it. Selecting a row or starting any action disarms it by clearing
        // confirmRemove.
        if (!confirmRemove.equals(selected)) {
            confirmRemove = selected;
            status = "Click the bin again to remove from this client.";
            method_41843();
            return;
        }
        action(SharedAccounts.remove(selected), "Removed from the client account list.");
    }

    @Override
    protected void method_25426() {
        w = Math.min(240, field_22789 - 16);
        // Rows use a 30 px pitch, and 1 to 5 of them fit. A height of 254 gives (254 - 104) / 30 =
        // 5. The panel keeps room for at least one row even when the list is empty: 3 accounts
        // give h = 88 + 90 = 178.
        visibleRows = Math.min(5, Math.max(1, (field_22790 - 104) / 30));
        h = Math.min(field_22790 - 16, 88 + Math.max(1, Math.min(accounts.size(), visibleRows)) * 30);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;
        // Clamps offset so the last page stays full. With 7 accounts and 5 rows, the largest
        // offset is 2. This also repairs the whole-page jumps made by Previous and Next.
        offset = Math.max(0, Math.min(offset, Math.max(0, accounts.size() - visibleRows)));

        method_37063(new PixelIconButton(x + w - 22, y + 4, 16, 16, "Close accounts", PixelIconButton.Icon.CLOSE, this::method_25419));
        if (accounts.size() > visibleRows) {
            PixelIconButton previous = new PixelIconButton(x + w - 62, y + 4, 16, 16, "Previous accounts", PixelIconButton.Icon.PREVIOUS,
                () -> { offset -= visibleRows; method_41843(); });
            previous.field_22763 = offset > 0;
            method_37063(previous);
            PixelIconButton next = new PixelIconButton(x + w - 42, y + 4, 16, 16, "Next accounts", PixelIconButton.Icon.NEXT,
                () -> { offset += visibleRows; method_41843(); });
            next.field_22763 = offset + visibleRows < accounts.size();
            method_37063(next);
        }

        for (int index = offset; index < Math.min(accounts.size(), offset + visibleRows); index++) {
            SharedAccounts.Account account = accounts.get(index);
            AccountEntryButton row = new AccountEntryButton(x + 7, y + 31 + (index - offset) * 30, w - 14, 28,
                account, () -> account.uuid().equals(selected), true, () -> selectRow(account));
            row.field_22763 = !busy;
            method_37063(row);
        }

        // Four 22 px buttons with three 6 px gaps take 106 px, centred. They sit 48 px above the
        // bottom, leaving room for the status lines.
        int buttons = 22, gap = 6, y2 = y + h - 48, x2 = x + (w - (buttons * 4 + gap * 3)) / 2;
        PixelIconButton add = new PixelIconButton(x2, y2, buttons, buttons, "Add account", PixelIconButton.Icon.ADD_FRIEND, this::addAccount);
        add.field_22763 = !busy;
        method_37063(add);
        PixelIconButton choose = new PixelIconButton(x2 + buttons + gap, y2, buttons, buttons, "Switch to selected account", PixelIconButton.Icon.PROFILES, this::switchSelected);
        choose.field_22763 = canSwitch();
        method_37063(choose);
        PixelIconButton remove = new PixelIconButton(x2 + (buttons + gap) * 2, y2, buttons, buttons,
            confirmRemove.equals(selected) && !selected.isEmpty() ? "Confirm removal from client" : "Remove selected account from client",
            PixelIconButton.Icon.TRASH, this::removeAccount);
        remove.field_22763 = !busy && !selected.isEmpty();
        method_37063(remove);
        PixelIconButton refresh = new PixelIconButton(x2 + (buttons + gap) * 3, y2, buttons, buttons, "Refresh selected account", PixelIconButton.Icon.REFRESH,
            () -> action(SharedAccounts.refresh(selected), "Account refreshed"));
        // The current account can only be refreshed while field_1687 is null. Other accounts can
        // be refreshed whenever the screen is idle.
        refresh.field_22763 = !busy && !selected.isEmpty() && (!selected.equals(SharedAccounts.currentId()) || field_22787.field_1687 == null);
        method_37063(refresh);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        method_25420(g, mx, my, delta);
        g.method_71048();
        UiTheme.sync();
        PixelStyle.box(g, x, y, w, h, PixelStyle.BG, PixelStyle.LINE);
        UiTheme.bevel(g, x, y, w, 24, UiTheme.color(0xFF393939, 0xFFE0E0E0), 0xFFF4F4F4,
            0xFF8A8B8D, 0xFF111111);
        PixelStyle.text(g, "Accounts", x + 8, y + 8, PixelStyle.WHITE);
        if (accounts.isEmpty()) PixelStyle.center(g, busy ? "Loading accounts..." : "No saved accounts", x + w / 2, y + 41, PixelStyle.MUTED);
        // Status text is wrapped to the panel width, and at most two lines are drawn.
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(status), w - 16);
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            g.method_51430(field_22793, lines.get(i), x + 8, y + h - 20 + i * 9, PixelStyle.MUTED, false);
        super.method_25394(g, mx, my, delta);
        PixelIconButton.drawTooltips(g, method_25396(), mx, my, field_22789, field_22790);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // The wheel only scrolls between the header (y+26) and the button bar (h-50), one row per
        // notch. A negative vertical value moves down, and the offset is clamped to the same range
        // as in method_25426.
        if (!busy && mx >= x && mx < x + w && my >= y + 26 && my < y + h - 50 && accounts.size() > visibleRows) {
            offset = Math.max(0, Math.min(Math.max(0, accounts.size() - visibleRows), offset + (vertical < 0 ? 1 : -1)));
            method_41843();
            return true;
        }
        return super.method_25401(mx, my, horizontal, vertical);
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
