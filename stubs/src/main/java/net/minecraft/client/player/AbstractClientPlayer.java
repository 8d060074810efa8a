// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /** The stand-in has no skin server: every player wears the default skin for its id. */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(getUUID()); }
    /** How far the eyes have got used to water; there is no water in the stand-in level. */
    public float getWaterVision() { return 0F; }
    /** How much the player's speed widens the field of view (scaled by the option for it): nothing changes the speed here. */
    public float getFieldOfViewModifier(boolean firstPerson, float fovEffectScale) { return 1F; }
}
