// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * The saved servers (the game's server list file) with Join Server, Direct Connection, Edit (changes the selected
 * server's address) and Back.
 */
public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 33, 60);
    protected ServerSelectionList serverSelectionList;
    private ServerList servers;
    private Button editButton;

    public JoinMultiplayerScreen(Screen lastScreen) { super(Component.literal("Play Multiplayer")); this.lastScreen = lastScreen; }

    @Override protected void init() {
        servers = new ServerList(minecraft);
        servers.load();
        layout.addTitleHeader(addRenderableWidget(new StringWidget(0, 0, font.width(title), font.lineHeight, title, font)));
        serverSelectionList = addRenderableWidget(new ServerSelectionList(this, minecraft, width, layout.getContentHeight(), layout.getHeaderHeight(), 36));
        // The game also pings each server and scans for LAN worlds to fill in their status; this
        // stub only shows what the saved list holds.
        serverSelectionList.updateOnlineServers(servers);
        int x = width / 2 - 154, y = height - 52;
        addRenderableWidget(Button.builder(Component.literal("Join Server"), b -> { if (selected() != null) join(selected()); }).bounds(x, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Direct Connection"), b -> {
            ServerData data = new ServerData("Minecraft Server", "", ServerData.Type.OTHER);
            minecraft.setScreen(new DirectJoinServerScreen(this, go -> { if (go) join(data); else minecraft.setScreen(this); }, data));
        }).bounds(x + 104, y, 100, 20).build());
        // The game's Edit opens a page for the server's name, address and resource-pack choice,
        // and it has Add Server, Delete and Refresh buttons; here Edit reuses the direct
        // connection page, which changes only the address.
        editButton = addRenderableWidget(Button.builder(Component.literal("Edit"), b -> {
            ServerData data = selected();
            if (data != null) minecraft.setScreen(new DirectJoinServerScreen(this, save -> { if (save) servers.save(); minecraft.setScreen(this); }, data));
        }).bounds(x, y + 24, 74, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(x + 234, y + 24, 74, 20).build());
        repositionElements();
    }
    @Override protected void repositionElements() {
        layout.arrangeElements();
        if (serverSelectionList != null) serverSelectionList.updateSizeAndPosition(width, layout.getContentHeight(), 0, layout.getHeaderHeight());
    }
    private ServerData selected() { return serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry ? entry.getServerData() : null; }
    public void join(ServerData server) { ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(server.ip), server, false, null); }
    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
