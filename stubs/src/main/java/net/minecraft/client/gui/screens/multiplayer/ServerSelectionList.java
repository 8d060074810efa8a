// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** The saved servers, one row each: icon, name, status at the right, and the MOTD below the name. */
public class ServerSelectionList extends AbstractSelectionList<ServerSelectionList.Entry> {
    private final JoinMultiplayerScreen screen;

    public ServerSelectionList(JoinMultiplayerScreen screen, Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
        this.screen = screen;
    }

    public void updateOnlineServers(ServerList servers) {
        clearEntries();
        for (int i = 0; i < servers.size(); i++) addEntry(new OnlineServerEntry(screen, servers.get(i)));
    }
    /** Server rows are wider than plain rows: 305 pixels. */
    @Override public int getRowWidth() { return 305; }

    public abstract static class Entry extends AbstractSelectionList.Entry<Entry> {
    }

    /** A saved server. A double click joins it. */
    public static class OnlineServerEntry extends Entry {
        private final JoinMultiplayerScreen screen;
        private final ServerData serverData;

        public OnlineServerEntry(JoinMultiplayerScreen screen, ServerData serverData) { this.screen = screen; this.serverData = serverData; }

        public ServerData getServerData() { return serverData; }

        @Override public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering, float delta) {
            Font font = Minecraft.getInstance().font;
            int x = getContentX(), y = getContentY(), width = getContentWidth();
            // The game shows the server's own icon when one is stored; in this stub every row
            // shows the unknown-server image.
            extractIcon(graphics, x, y, Identifier.withDefaultNamespace("textures/misc/unknown_server.png"));
            graphics.text(font, serverData.name, x + 35, y + 1, 0xFFFFFFFF, false);
            if (serverData.status != null) graphics.text(font, serverData.status, x + width - font.width(serverData.status) - 5, y + 1, 0xFF808080, false);
            if (serverData.motd != null) {
                List<FormattedCharSequence> lines = font.split(serverData.motd, width - 34);
                for (int i = 0; i < Math.min(2, lines.size()); i++) graphics.text(font, lines.get(i), x + 35, y + 12 + font.lineHeight * i, 0xFF808080, false);
            }
            // The game draws join and move-up and move-down arrows over the hovered icon; this
            // stub only shades the icon.
            if (hovering && mouseX - x < 32) graphics.fill(x, y, x + 32, y + 32, 0xA0909090);
        }
        protected void extractIcon(GuiGraphicsExtractor graphics, int x, int y, Identifier texture) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, 32, 32, 32, 32, 32, 32);
        }
        /**
         * In the game a single click on the icon also joins the server; here only a double click
         * anywhere in the row joins it.
         */
        @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (event.y() < getContentY()) return false;
            if (doubleClick) screen.join(serverData);
            return true;
        }
    }
}
