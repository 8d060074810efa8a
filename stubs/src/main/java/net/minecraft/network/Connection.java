// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

/** A player's connection to a server; the stand-in opens no socket, it only holds its state. */
public class Connection {
    private final boolean memory;
    private Component disconnectReason;

    public Connection(boolean memory) { this.memory = memory; }

    public boolean isMemoryConnection() { return memory; }
    public void disconnect(Component reason) { disconnectReason = reason; }
}
