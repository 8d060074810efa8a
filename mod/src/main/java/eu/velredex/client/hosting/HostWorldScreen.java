/*
 * Draws a scaled modal for sharing the current singleplayer world, and rebuilds its widgets
 * whenever the hosting or account state changes. Before sharing starts, init offers mode,
 * difficulty, player count, guest cheats and an internet-or-LAN choice, and hands them to
 * HostingService. Once sharing is active, it offers address copy and cycling, an internet toggle
 * and a stop button instead. A paged list of accepted friends with invite buttons is shown in both
 * states. tick drives HostingService and watches both revision counters, and an open and close
 * transition drives the fade, the slide and the final return to the parent screen.
 */
package eu.velredex.client.hosting;

import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.FriendHeads;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.ModalMetrics;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PixelToggle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiTheme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

public final class HostWorldScreen extends Screen {
    /**
     * Unscaled modal size; every widget and drawn element is placed as an offset from left and top
     * inside this box.
     */
    private static final int W = 520, H = 292;
    private final Screen parent;
    private int left, top, page;
    private float scale = 1;
    private GameType mode = GameType.SURVIVAL;
    /**
     * initialized makes mode and difficulty copy from the world only on the first init, so later
     * rebuilds keep the player's pending choices.
     */
    private boolean commands, initialized, internetMode = true;
    private int players = 8;
    private Difficulty difficulty = Difficulty.NORMAL;
    /**
     * The revisions hold what init last saw, so tick can spot changes. entered and closedAt are
     * nanoTime stamps for the open and close animations, and closedAt stays 0 while the screen is
     * open.
     */
    private long hostingRevision = -1, accountRevision = -1, entered = System.nanoTime(), closedAt, hintUntil;
    private String hint = "";

    public HostWorldScreen(Screen parent) { super(Component.literal("Host world")); this.parent = parent; }
    private PixelButton add(int x, int y, int w, String text, boolean primary, Runnable action) { return addRenderableWidget(new PixelButton(left + x, top + y, w, 22, text, primary, action)); }
    private PixelIconButton icon(int x, int y, String text, PixelIconButton.Icon icon, Runnable action) { return addRenderableWidget(new PixelIconButton(left + x, top + y, 22, 22, text, icon, action)); }

    /**
     * Runs again on every rebuild, so it re-reads the modal metrics and records the current
     * revisions before building anything.
     */
    @Override protected void init() {
        ModalMetrics metrics = ModalMetrics.of(width, height, W, H); left = metrics.left(); top = metrics.top(); scale = metrics.scale(); hostingRevision = HostingService.revision(); accountRevision = AccountService.revision();
        icon(W - 32, 7, "Close", PixelIconButton.Icon.CLOSE, this::onClose);
        // Without an integrated server, only the close button and a world-picker button exist, and
        // the rest of setup is skipped.
        if (minecraft.getSingleplayerServer() == null) { add(140, 155, 240, "Choose a singleplayer world", true, () -> minecraft.setScreen(new SelectWorldScreen(this))); return; }
        if (!initialized) { initialized = true; mode = minecraft.getSingleplayerServer().getWorldData().getGameType(); difficulty = minecraft.getSingleplayerServer().getWorldData().getDifficulty(); }
        if (!HostingService.active()) {
            // Cycles ids 0 to 3 and wraps: id 3 plus 1 gives 4 % 4 = 0. The rebuild is needed
            // because the label is fixed when the button is built.
            add(16, 88, 110, "Mode: " + mode.getName(), false, () -> { mode = GameType.byId((mode.getId() + 1) % 4); rebuildWidgets(); }).icon("world");
            // Disabled when the world's difficulty is locked; HostingService also skips applying
            // difficulty in that case.
            add(132, 88, 110, difficulty.getDisplayName().getString(), false, () -> { difficulty = Difficulty.byId((difficulty.getId() + 1) % 4); rebuildWidgets(); }).icon("shield").active = !minecraft.getSingleplayerServer().getWorldData().isDifficultyLocked();
            // The slider maps linearly onto 2 to 32 players. The default 8 starts at (8 - 2) / 30
            // = 0.2, and a value of 0.5 gives 2 + 15 = 17.
            addRenderableWidget(new AbstractSliderButton(left + 16, top + 122, 226, 22, Component.literal("Players: " + players + " (including you)"), (players - 2) / 30.0) {
                @Override protected void updateMessage() { setMessage(Component.literal("Players: " + players + " (including you)")); }
                @Override protected void applyValue() { players = 2 + (int) Math.round(value * 30.0); updateMessage(); }
            });
            addRenderableWidget(new PixelToggle(left + 16, top + 154, 226, 22, "Allow cheats for guests", () -> commands, () -> commands = !commands));
            add(16, 184, 226, internetMode ? "Internet" : "Local network", false, () -> { internetMode = !internetMode; rebuildWidgets(); }).icon("world");
            // LAN always opens first, because startInternet returns early unless sharing is
            // already active. The button is disabled in internet mode while signed out, or while
            // the service is busy.
            add(16, 216, 226, "Start hosting", true, () -> { HostingService.startLan(mode, commands, difficulty, players); if (internetMode) HostingService.startInternet(); rebuildWidgets(); }).icon("play").active = (!internetMode || AccountService.connected()) && !HostingService.busy();
        } else {
            // A copy shows a two-second hint. The button stays disabled until an address is known.
            icon(220, 84, "Copy world address", PixelIconButton.Icon.COPY, () -> { minecraft.keyboardHandler.setClipboard(HostingService.address()); hint = "World address copied."; hintUntil = System.nanoTime() + 2_000_000_000L; }).active = !HostingService.address().isEmpty();
            if (HostingService.multipleAddresses()) icon(220, 113, "Next local address", PixelIconButton.Icon.NEXT, HostingService::nextAddress);
            // The label and action both treat a busy service as sharing, so a press while
            // connecting cancels through stopInternet. The button stays enabled when signed out
            // only if a relay exists or is pending.
            add(16, 154, 226, HostingService.internet() || HostingService.busy() ? "Stop internet sharing" : "Share over internet", true,
                    () -> { if (HostingService.internet() || HostingService.busy()) HostingService.stopInternet(); else HostingService.startInternet(); rebuildWidgets(); }).active =
                    AccountService.connected() || HostingService.internet() || HostingService.busy();
            add(16, 187, 226, "Stop sharing", false, () -> { HostingService.stop(); rebuildWidgets(); }).icon("cancel");
        }
        // The same accepted-only filter is repeated in extractRenderState, so the drawn rows and
        // the invite buttons line up.
        List<AccountService.Friend> friends = AccountService.state().friends().stream().filter(AccountService.Friend::accepted).toList();
        // Pulls page back after the list shrinks: 9 friends give a last page of (9 - 1) / 4 = 2,
        // and an empty list gives 0.
        page = Math.clamp(page, 0, Math.max(0, (friends.size() - 1) / 4));
        for (int i = page * 4; AccountService.connected() && i < Math.min(friends.size(), page * 4 + 4); i++) {
            AccountService.Friend friend = friends.get(i);
            int y = 83 + (i - page * 4) * 36;
            // Invites need active sharing with a known address, hosting support on the account and
            // no pending account change. The hint lasts 15 seconds.
            icon(W - 42, y, "Invite " + friend.name(), PixelIconButton.Icon.ADD_FRIEND, () -> {
                HostingService.invite(friend.uuid()); hint = "Sending invitation..."; hintUntil = System.nanoTime() + 15_000_000_000L;
            }).active = HostingService.active() && !HostingService.address().isEmpty() && AccountService.hostingSupported() && !AccountService.mutationPending();
        }
        if (AccountService.connected() && friends.size() > 4) {
            // Paging appears only with more than four friends. Next stays enabled while (page + 1)
            // * 4 < size: page 1 with 9 friends gives 8 < 9.
            icon(W - 76, 233, "Previous friends", PixelIconButton.Icon.PREVIOUS, () -> { page--; rebuildWidgets(); }).active = page > 0;
            icon(W - 42, 233, "Next friends", PixelIconButton.Icon.NEXT, () -> { page++; rebuildWidgets(); }).active = (page + 1) * 4 < friends.size();
        }
    }

    /**
     * Returns the open fraction from 0 to 1. It eases in over 220 ms from entered, and after
     * onClose it eases out over 160 ms from closedAt. With animations off, it jumps straight to 1
     * or 0.
     */
    private float progress() { if (!MenuEffects.animated()) return closedAt == 0 ? 1 : 0; long n = System.nanoTime(); return closedAt == 0 ? Transition.ease(Math.clamp((n - entered) / 220_000_000f, 0, 1)) : 1 - Transition.ease(Math.clamp((n - closedAt) / 160_000_000f, 0, 1)); }
    @Override public void tick() {
        // While closing, tick only waits for progress to reach 0 and then shows the parent screen,
        // skipping the service updates.
        if (closedAt != 0) { if (progress() <= 0) minecraft.setScreen(parent); return; }
        HostingService.tick(minecraft);
        if (System.nanoTime() >= hintUntil) hint = "";
        // A hosting change clears the hint before rebuilding. Because init re-records both
        // revisions, each change causes one rebuild.
        if (hostingRevision != HostingService.revision()) { hint = ""; rebuildWidgets(); }
        else if (accountRevision != AccountService.revision()) { rebuildWidgets(); }
    }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) { }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The dim layer's alpha scales with the open fraction up to 38 of 255, shifted into the
        // top byte of black.
        UiTheme.sync(); float open = progress(); graphics.fill(0, 0, width, height, (int) (38 * open) << 24);
        // The rest is drawn in scaled space and slid down by up to 8 pixels while partly open;
        // mouse handling undoes the same offset.
        graphics.pose().pushMatrix(); graphics.pose().scale(scale, scale); float alpha = UiOpacity.push(graphics, open); float y = (1 - open) * 8; graphics.pose().translate(0, y);
        UiTheme.window(graphics, left, top, W, H); PixelStyle.text(graphics, "Host world", left + 14, top + 14, UiTheme.heading());
        if (minecraft.getSingleplayerServer() == null) PixelStyle.center(graphics, "Open a singleplayer world to host it.", left + W / 2, top + 100, PixelStyle.WHITE);
        else {
            PixelStyle.text(graphics, TextCache.trim(font, minecraft.getSingleplayerServer().getWorldData().getLevelName(), 224), left + 16, top + 50, PixelStyle.WHITE);
            PixelStyle.text(graphics, HostingService.internet() ? "Internet · hosted on your PC" : HostingService.active() ? "Local network" : "Your world, your computer", left + 16, top + 67, PixelStyle.MUTED);
            if (HostingService.active()) {
                PixelStyle.box(graphics, left + 16, top + 84, 198, 23, PixelStyle.SURFACE, PixelStyle.LINE);
                PixelStyle.text(graphics, TextCache.trim(font, HostingService.address().isEmpty() ? "Connecting..." : HostingService.address(), 184), left + 22, top + 92, PixelStyle.WHITE);
                wrap(graphics, "Share the address or invite a friend. Use the same Minecraft version.", left + 16, top + 115, 194, 3);
            }
            if (!AccountService.connected()) wrap(graphics, "Sign in for internet hosting; LAN works offline.", left + 16, top + 244, 226, 2); else wrap(graphics, "The world runs on this PC while you play.", left + 16, top + 244, 226, 2);
            PixelStyle.box(graphics, left + 256, top + 44, 250, 216, PixelStyle.SURFACE, PixelStyle.LINE); PixelStyle.text(graphics, "Invite friends", left + 268, top + 56, PixelStyle.WHITE);
            List<AccountService.Friend> friends = AccountService.state().friends().stream().filter(AccountService.Friend::accepted).toList();
            for (int i = page * 4; AccountService.connected() && i < Math.min(friends.size(), page * 4 + 4); i++) {
                AccountService.Friend friend = friends.get(i); int row = top + 83 + (i - page * 4) * 36;
                FriendHeads.draw(graphics, friend.uuid(), friend.name(), !friend.online(), left + 268, row, 22);
                PixelStyle.text(graphics, TextCache.trim(font, friend.name(), 168), left + 298, row + 2, PixelStyle.WHITE);
                PixelStyle.text(graphics, friend.online() ? "Online" : "Offline", left + 298, row + 14, PixelStyle.MUTED);
            }
            if (friends.isEmpty()) wrap(graphics, AccountService.connected() ? "Add a Velredex friend to invite them here." : "Sign in to view your friends.", left + 270, top + 102, 218, 4);
            // The account status wins while a change is pending or an invite hint starting with
            // Sending is shown. Otherwise an empty hint falls back to the hosting status.
            String status = AccountService.mutationPending() ? AccountService.status() : hint.startsWith("Sending") ? AccountService.status() : hint.isEmpty() ? HostingService.status() : hint; PixelStyle.text(graphics, TextCache.trim(font, status, W - 30), left + 15, top + 274, PixelStyle.MUTED);
        }
        // Mouse coordinates are mapped into the scaled, offset space for widgets and tooltips;
        // then the opacity and matrix pushes are undone in reverse order.
        int mx = (int) (mouseX / scale), my = (int) (mouseY / scale - y); super.extractRenderState(graphics, mx, my, delta); PixelIconButton.drawTooltips(graphics, children(), mx, my, (int) (width / scale), (int) (height / scale)); UiOpacity.pop(graphics, alpha); graphics.pose().popMatrix();
    }
    /**
     * Draws at most max wrapped muted lines, 12 pixels apart; lines past max are dropped.
     */
    private void wrap(GuiGraphicsExtractor g, String text, int x, int y, int w, int max) { int row = 0; for (var line : font.split(Component.literal(text), w)) { if (row >= max) break; g.text(font, line, x, y + 12 * row++, PixelStyle.MUTED, PixelStyle.textShadow(PixelStyle.MUTED)); } }
    /**
     * Once closing, clicks are swallowed by returning true. Otherwise the position is mapped as in
     * rendering, so hit tests match the drawn widgets.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubled) { return closedAt != 0 || super.mouseClicked(new MouseButtonEvent(event.x() / scale, event.y() / scale - (1 - progress()) * 8, event.buttonInfo()), doubled); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double x, double y) { return super.mouseDragged(new MouseButtonEvent(event.x() / scale, event.y() / scale - (1 - progress()) * 8, event.buttonInfo()), x / scale, y / scale); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { return super.mouseReleased(new MouseButtonEvent(event.x() / scale, event.y() / scale - (1 - progress()) * 8, event.buttonInfo())); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Only starts the close animation, and tick switches screens when it ends. Repeated calls keep
     * the first timestamp.
     */
    @Override public void onClose() { if (closedAt == 0) closedAt = System.nanoTime(); }
}
