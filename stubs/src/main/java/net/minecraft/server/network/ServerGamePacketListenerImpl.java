// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/** The server's side of one player's connection: packets sent go to where that player's client takes them. */
public class ServerGamePacketListenerImpl {
    private final Consumer<Packet> client;
    public ServerGamePacketListenerImpl(Consumer<Packet> client) { this.client = client; }
    public void send(Packet packet) { client.accept(packet); }
}
