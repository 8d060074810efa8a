// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.network;

import io.netty.channel.ChannelFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

/** A server's network side: the channels it listens on and the connections it holds. */
public class ServerConnectionListener {
    private final MinecraftServer server;
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());

    public ServerConnectionListener(MinecraftServer server) { this.server = server; }

    public List<Connection> getConnections() { return connections; }
}
