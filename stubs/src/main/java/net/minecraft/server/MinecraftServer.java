// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.storage.WorldData;

/**
 * A server for one world. It has no thread of its own here: it runs on the game thread, so a task given to
 * execute runs at once.
 */
public abstract class MinecraftServer {
    private final WorldData worldData;
    private final PlayerList playerList;
    private final ServerConnectionListener connection = new ServerConnectionListener(this);
    private final Commands commands = new Commands();

    protected MinecraftServer(WorldData worldData, int maxPlayers) {
        this.worldData = worldData;
        this.playerList = new PlayerList(this, maxPlayers);
    }

    public void execute(Runnable task) { task.run(); }

    public WorldData getWorldData() { return worldData; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerConnectionListener getConnection() { return connection; }
    public Commands getCommands() { return commands; }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        if (forced || !worldData.isDifficultyLocked()) worldData.setDifficulty(difficulty);
    }

    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public int getPort() { return -1; }
    public boolean isPublished() { return false; }
}
