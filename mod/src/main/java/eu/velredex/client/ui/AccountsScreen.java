/*
 * Shows the saved accounts as pages of rows and lets the user add, switch to, remove or refresh
 * one. Each operation goes through action, which marks the screen busy, waits for the returned
 * future, and on success reloads the list through load, which clears busy and keeps the selection
 * only if that account is still listed. Both callbacks hop onto the client thread before touching
 * fields. Because button labels and active flags are computed in init, every state change ends
 * with rebuildWidgets.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.SharedAccounts;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class AccountsScreen extends Screen {
    private final Screen parent;
    /**
     * Starts from the cached list so rows can be drawn before the first load completes.
     */
    private List<SharedAccounts.Account> accounts = SharedAccounts.cached();
    private String status = "Loading saved accounts...";
    private String selected = SharedAccounts.currentId();
    /**
     * Holds the id of the account waiting for a second bin click; an empty string means nothing is
     * armed.
     */
    private String confirmRemove = "";
    private String lastClicked = "";
    /**
     * Time of the last row click in System.nanoTime units, paired with lastClicked for
     * double-click detection.
     */
    private long lastClick;
    private boolean busy = true;
    private int x;
    private int y;
    private int w;
    private int h;
    private int offset;
    private int visibleRows;

    public AccountsScreen(Screen parent, boolean refresh) {
        super(Component.literal("Accounts"));
        this.parent = parent;
        if (refresh) action(SharedAccounts.refresh(SharedAccounts.currentId()), "Account refreshed");
        else load("");
    }

    public AccountsScreen(Screen parent, String message) {
        super(Component.literal("Accounts"));
        this.parent = parent;
        load(message);
    }

    private void load(String success) {
        // The future may complete off the client thread, so all state changes are posted through
        // execute.
        SharedAccounts.list().whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            busy = false;
            if (error == null) {
                accounts = result;
                // If the selected account is gone, fall back to the first row, or to nothing when
                // the list is empty.
                if (accounts.stream().noneMatch(a -> a.uuid().equals(selected))) selected = accounts.isEmpty() ? "" : accounts.get(0).uuid();
                status = success.isEmpty() ? "Double-click an account or choose Switch." : success;
            } else status = SharedAccounts.message(error);
            // minecraft is null until the screen has been opened; in that case init builds the
            // widgets from this state later.
            if (minecraft != null) rebuildWidgets();
        }));
    }

    private void action(CompletableFuture<?> operation, String success) {
        busy = true;
        confirmRemove = "";
        status = "Validating Minecraft account...";
        if (minecraft != null) rebuildWidgets();
        operation.whenComplete((ignored, error) -> Minecraft.getInstance().execute(() -> {
            // On success busy stays true until the reloaded list arrives and load clears it.
            if (error == null) load(success);
            else {
                busy = false;
                status = SharedAccounts.message(error);
                if (minecraft != null) rebuildWidgets();
            }
        }));
    }

    private void addAccount() {
        action(SharedAccounts.add(), "Account added. Choose Switch to use it.");
        // Comes after action so it replaces the generic validating message set there.
        status = "Complete sign-in in the Microsoft window.";
    }

    private boolean canSwitch() {
        // Switching needs an idle screen, a selection other than the current account, and no open
        // world or server connection.
        return !busy && !selected.isEmpty() && !selected.equals(SharedAccounts.currentId()) && minecraft.level == null && minecraft.getConnection() == null;
    }

    private void switchSelected() {
        if (canSwitch()) action(SharedAccounts.select("select", selected), "Current account updated");
    }

    private void selectRow(SharedAccounts.Account row) {
        long now = System.nanoTime();
        // Counts as a double click only on the same row within 300 ms (300,000,000 ns).
        boolean twice = row.uuid().equals(lastClicked) && now - lastClick < 300_000_000L;
        lastClicked = row.uuid();
        lastClick = now;
        selected = row.uuid();
        confirmRemove = "";
        status = row.name() + (selected.equals(SharedAccounts.currentId()) ? " - current account" : " selected");
        if (twice) {
            // Cleared so a third quick click does not trigger a second switch.
            lastClicked = "";
            switchSelected();
        }
        rebuildWidgets();
    }

    private void removeAccount() {
        // The first click arms removal for the selected account and the second click removes it;
        // selecting any row clears the armed state.
        if (!confirmRemove.equals(selected)) {
            confirmRemove = selected;
            status = "Click the bin again to remove from this client.";
            rebuildWidgets();
            return;
        }
        action(SharedAccounts.remove(selected), "Removed from the client account list.");
    }

    protected void init() {
        w = Math.min(240, width - 16);
        // Fits as many 30-pixel rows as the height allows, between 1 and 5; a height of 240 gives
        // (240 - 104) / 30 = 4.
        visibleRows = Math.min(5, Math.max(1, (height - 104) / 30));
        int rows = Math.max(1, Math.min(accounts.size(), visibleRows));
        // 88 pixels cover the header, button bar and status lines; three rows give 88 + 90 = 178.
        h = Math.min(height - 16, 88 + rows * 30);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Keeps offset in range after the list shrinks or the window resizes; 7 accounts with 5
        // visible rows allow at most 2.
        offset = Math.max(0, Math.min(offset, Math.max(0, accounts.size() - visibleRows)));
        addRenderableWidget(new PixelIconButton(x + w - 22, y + 4, 16, 16, "Close accounts", PixelIconButton.Icon.CLOSE, this::onClose));
        if (accounts.size() > visibleRows) {
            PixelIconButton previous = new PixelIconButton(x + w - 62, y + 4, 16, 16, "Previous accounts", PixelIconButton.Icon.PREVIOUS, () -> {
                // Can go below zero, for example 2 - 5 = -3; the clamp in init brings it back to
                // 0.
                offset -= visibleRows;
                rebuildWidgets();
            });
            previous.active = offset > 0;
            addRenderableWidget(previous);
            PixelIconButton next = new PixelIconButton(x + w - 42, y + 4, 16, 16, "Next accounts", PixelIconButton.Icon.NEXT, () -> {
                // An overshoot past the last page is pulled back by the same clamp, so the final
                // page is always full.
                offset += visibleRows;
                rebuildWidgets();
            });
            next.active = offset + visibleRows < accounts.size();
            addRenderableWidget(next);
        }
        for (int i = offset; i < Math.min(accounts.size(), offset + visibleRows); i++) {
            SharedAccounts.Account row = accounts.get(i);
            AccountEntryButton button = new AccountEntryButton(x + 7, y + 31 + (i - offset) * 30, w - 14, 28, row, () -> row.uuid().equals(selected), true, () -> selectRow(row));
            button.active = !busy;
            addRenderableWidget(button);
        }
        int bottom = y + h - 48;
        int size = 22;
        int gap = 6;
        // Centres four 22-pixel buttons with 6-pixel gaps (106 pixels in all); a 240-wide panel
        // starts them 67 pixels in.
        int start = x + (w - (size * 4 + gap * 3)) / 2;
        PixelIconButton add = new PixelIconButton(start, bottom, size, size, "Add account", PixelIconButton.Icon.ADD_FRIEND, this::addAccount);
        add.active = !busy;
        addRenderableWidget(add);
        PixelIconButton change = new PixelIconButton(start + size + gap, bottom, size, size, "Switch to selected account", PixelIconButton.Icon.PROFILES, this::switchSelected);
        change.active = canSwitch();
        addRenderableWidget(change);
        // The tooltip changes once removal is armed for the selected account.
        PixelIconButton remove = new PixelIconButton(start + (size + gap) * 2, bottom, size, size, confirmRemove.equals(selected) && !selected.isEmpty() ? "Confirm removal from client" : "Remove selected account from client", PixelIconButton.Icon.TRASH, this::removeAccount);
        remove.active = !busy && !selected.isEmpty();
        addRenderableWidget(remove);
        PixelIconButton refresh = new PixelIconButton(start + (size + gap) * 3, bottom, size, size, "Refresh selected account", PixelIconButton.Icon.REFRESH, () -> action(SharedAccounts.refresh(selected), "Account refreshed"));
        // Refreshing the account currently in use is blocked while a world is loaded; other
        // accounts can be refreshed at any time.
        refresh.active = !busy && !selected.isEmpty() && (!selected.equals(SharedAccounts.currentId()) || minecraft.level == null);
        addRenderableWidget(refresh);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        extractBackground(g, mx, my, delta);
        g.nextStratum();
        UiTheme.sync();
        PixelStyle.box(g, x, y, w, h, PixelStyle.BG, PixelStyle.LINE);
        UiTheme.bevel(g, x, y, w, 24, UiTheme.color(0xFF393939, 0xFFE0E0E0), 0xFFF4F4F4, 0xFF8A8B8D, 0xFF111111);
        PixelStyle.text(g, "Accounts", x + 8, y + 8, PixelStyle.WHITE);
        if (accounts.isEmpty()) PixelStyle.center(g, busy ? "Loading accounts..." : "No saved accounts", x + w / 2, y + 41, PixelStyle.MUTED);
        List<FormattedCharSequence> lines = font.split(Component.literal(status), w - 16);
        // The status text is wrapped to the panel width and at most two lines are shown.
        for (int i = 0; i < Math.min(2, lines.size()); i++) g.text(font, lines.get(i), x + 8, y + h - 20 + i * 9, PixelStyle.MUTED, false);
        super.extractRenderState(g, mx, my, delta);
        PixelIconButton.drawTooltips(g, children(), mx, my, width, height);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Scrolling works only over the row area between the header and the button bar, one row
        // per notch, with wheel down moving forward.
        if (!busy && mx >= x && mx < x + w && my >= y + 26 && my < y + h - 50 && accounts.size() > visibleRows) {
            offset = Math.max(0, Math.min(Math.max(0, accounts.size() - visibleRows), offset + (vertical < 0 ? 1 : -1)));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
