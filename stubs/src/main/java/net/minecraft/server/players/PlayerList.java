// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on a server, its player cap and whether every player may use commands. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final int maxPlayers;
    private boolean allowCommandsForAllPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) { this.server = server; this.maxPlayers = maxPlayers; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public int getMaxPlayers() { return maxPlayers; }
    public boolean isAllowCommandsForAllPlayers() { return allowCommandsForAllPlayers; }
    public void setAllowCommandsForAllPlayers(boolean allow) { allowCommandsForAllPlayers = allow; }
}
