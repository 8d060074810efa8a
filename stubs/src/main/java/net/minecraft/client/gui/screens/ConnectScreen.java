// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Shown while joining a server. There is no network game here, so it only says where it would connect; Cancel goes back. */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private final ServerData server;

    private ConnectScreen(Screen parent, ServerData server) { super(Component.literal("Connecting to the server...")); this.parent = parent; this.server = server; }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server, boolean quickPlay, TransferState transfer) {
        minecraft.setScreen(new ConnectScreen(parent, server));
    }

    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> minecraft.setScreen(parent)).bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
    }
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, width / 2, height / 2 - 50, 0xFFFFFFFF);
        graphics.centeredText(font, server.ip, width / 2, height / 2 - 30, 0xFFA0A0A0);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
