// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** The client's side of what the player does to the world. */
public class MultiPlayerGameMode {
    /** The player attacks the target; the stand-in simulates no combat, so nothing else happens. */
    public void attack(Player player, Entity target) {}
}
