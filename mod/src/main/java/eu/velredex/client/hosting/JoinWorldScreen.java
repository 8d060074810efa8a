/*
 * Shows a confirmation dialog for a world invitation, with the world name, its address, and a hint
 * on whether that address is on the local network or on the internet. The account UUID is captured
 * when the screen is built. Join stays disabled while a check is in flight, while the account
 * service is disconnected or lacks hosting support, or once the account has changed. A successful
 * invitation check starts a connection to the address returned by the service. Cancel returns to
 * the parent screen.
 */
package eu.velredex.client.hosting;

import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public final class JoinWorldScreen extends Screen {
    private final Screen parent;
    private final String world;
    private final String address;
    private final String notice;
    private final UUID account;
    /**
     * Set when a validation request starts. Only the failure callback clears it, so after a
     * successful check the button stays disabled.
     */
    private boolean pending;
    private PixelButton join;

    public JoinWorldScreen(Screen parent, String notice, String world, String address) {
        super(Component.literal("World invitation"));
        this.parent = parent;
        this.notice = notice;
        this.world = world;
        this.address = address;
        this.account = AccountService.state().uuid();
    }

    @Override
    protected void init() {
        // The button row is at most 300 wide and keeps 12 pixels free on each side. For example, a
        // width of 200 gives w = 176 and x = 12, and each button gets w / 2 - 4 = 84.
        int w = Math.min(300, width - 24), x = (width - w) / 2, y = height / 2;
        addRenderableWidget(new PixelButton(x, y + 35, w / 2 - 4, 22, "Cancel", false, this::onClose));
        join = addRenderableWidget(new PixelButton(x + w / 2 + 4, y + 35, w / 2 - 4, 22, "Join world", true, () -> {
            // The click handler repeats the checks from tick because a click can arrive between
            // two ticks, after the state has already changed.
            if (pending || !AccountService.connected() || !AccountService.hostingSupported() || !Objects.equals(account, AccountService.state().uuid())) return;
            pending = true;
            join.active = false;
            // The address comes from the service's callback, not from the address field. A fresh
            // title screen, not parent, is passed to the connection screen.
            AccountService.validateWorldInvite(notice, this, (name, selected) -> {
                ServerData server = new ServerData(name, selected, ServerData.Type.OTHER);
                ConnectScreen.startConnecting(new TitleScreen(), minecraft, ServerAddress.parseString(selected), server, false, null);
            }, () -> pending = false);
        }));
    }

    @Override
    public void tick() {
        // Runs every tick and uses the same conditions as the click guard, so the button's look
        // follows account or connection changes while the dialog is open.
        if (join != null) join.active = !pending && AccountService.connected() && AccountService.hostingSupported() && Objects.equals(account, AccountService.state().uuid());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0x70000000);
        // The window is at most 340 wide and 141 tall. Starting at height / 2 - 67 centres it
        // vertically.
        int w = Math.min(340, width - 12), x = (width - w) / 2, y = height / 2 - 67;
        UiTheme.window(g, x, y, w, 141);
        PixelStyle.center(g, minecraft.font.plainSubstrByWidth(world, w - 20), width / 2, y + 14, PixelStyle.WHITE);
        PixelStyle.center(g, minecraft.font.plainSubstrByWidth(address, w - 20), width / 2, y + 34, PixelStyle.MUTED);
        PixelStyle.center(g, WorldAddress.lan(address) ? "Same local network required" : "Hosted on your friend's PC", width / 2, y + 52, PixelStyle.MUTED);
        PixelStyle.center(g, minecraft.level == null ? "Join this friend's world?" : "Your current world will be left.", width / 2, y + 74, PixelStyle.WHITE);
        String status = pending ? "Checking invitation..." : !Objects.equals(account, AccountService.state().uuid()) ? "Account changed. Open the invitation again." : AccountService.status();
        if (!status.equals("Connected") && !status.equals("Saved")) PixelStyle.center(g, minecraft.font.plainSubstrByWidth(status, w - 20), width / 2, y + 89, PixelStyle.MUTED);
        super.extractRenderState(g, mx, my, delta);
    }

    /**
     * Left empty so that no default background is drawn. The translucent fill at the start of
     * extractRenderState dims the previous screen instead.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float delta) {
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
