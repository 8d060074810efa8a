// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;

/** The server of a singleplayer world. Publishing it to LAN opens a listener on the port (see ServerConnectionListener). */
public class IntegratedServer extends MinecraftServer {
    private int publishedPort = -1;
    private GameType publishedGameType;
    private LanServerPinger lanPinger;

    public IntegratedServer(WorldData worldData) { super(worldData, 8); }

    public boolean publishServer(GameType gameMode, boolean allowCommands, int port) {
        if (isPublished() || port < 1 || port > 65535) return false;
        try { getConnection().startTcpServerListener(port); } catch (Exception e) { return false; }
        publishedPort = port;
        publishedGameType = gameMode;
        getPlayerList().setAllowCommandsForAllPlayers(allowCommands);
        lanPinger = new LanServerPinger(getWorldData().getLevelName(), String.valueOf(port));
        return true;
    }

    /** The player limit the server's status shows. */
    @Override public int getMaxPlayers() { return super.getMaxPlayers(); }
    @Override public int getPort() { return publishedPort; }
    @Override public boolean isPublished() { return publishedPort > -1; }
}
