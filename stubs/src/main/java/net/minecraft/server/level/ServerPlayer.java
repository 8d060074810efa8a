// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player as the server sees it, with the connection its packets go out on (set when the player joins). */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public ServerPlayer(ServerLevel level, GameProfile profile) { super(level, profile); }
}
