// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** The server's side of one player's connection: packets sent go to where that player's client takes them. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final Consumer<Packet> client;
    public ServerGamePacketListenerImpl(ServerPlayer player, Consumer<Packet> client) { this.player = player; this.client = client; }
    public ServerPlayer getPlayer() { return player; }
    public void send(Packet packet) { client.accept(packet); }
}
