// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /** How far away (blocks) the player can hit an entity: farther in creative mode. */
    public double entityInteractionRange() { return isCreative() ? 5.0 : 3.0; }

    /** The equip scale of the held item: always full, since the stand-in has no attack cooldown. */
    public float getItemSwapScale(float partialTick) { return 1F; }
}
