// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

/** The client's side of a connection to a server: the players online and the server it is connected to. */
public class ClientPacketListener {
    private final ServerData serverData;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(ServerData serverData) { this.serverData = serverData; }

    /** The server, or null for a singleplayer world. */
    public ServerData getServerData() { return serverData; }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public PlayerInfo getPlayerInfo(String name) { for (PlayerInfo p : players.values()) if (p.getProfile().name().equals(name)) return p; return null; }
    public Collection<PlayerInfo> getOnlinePlayers() { return Collections.unmodifiableCollection(players.values()); }

    /** The stand-in simulates no entities, so there is nothing to show for a damage event. */
    public void handleDamageEvent(ClientboundDamageEventPacket packet) {}
    /** The stand-in plays no sounds from the server. */
    public void handleSoundEvent(ClientboundSoundPacket packet) {}
    /** Payloads for other mods' channels are dropped. */
    public void handleCustomPayload(CustomPacketPayload payload) {}
    /** The connection ends: the player list goes. */
    public void close() { players.clear(); }
}
