// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network;

import io.netty.channel.Channel;

import net.minecraft.network.chat.Component;

/** A player's connection to a server: its state and, over the network, its channel (no game is spoken on it). */
public class Connection {
    private final boolean memory;
    private final Channel channel;
    private Component disconnectReason;

    public Connection(boolean memory) { this.memory = memory; this.channel = null; }

    /** A connection over the network, on this channel. */
    public Connection(Channel channel) { this.memory = false; this.channel = channel; }

    public boolean isMemoryConnection() { return memory; }
    public void disconnect(Component reason) { disconnectReason = reason; if (channel != null) channel.close(); }
}
