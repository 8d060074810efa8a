// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player in the server's player list. */
public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }
    public GameProfile getProfile() { return profile; }
    /** The stand-in has no skin server: the default skin for the player's id. */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.id()); }
    /** Round-trip time to the server in milliseconds. */
    public int getLatency() { return latency; }
}
