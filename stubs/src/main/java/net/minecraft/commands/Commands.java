// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.commands;

import net.minecraft.server.level.ServerPlayer;

/** The server's commands. */
public class Commands {
    /** Would send the command tree to the player's client; the players here have no client connection. */
    public void sendCommands(ServerPlayer player) {}
}
