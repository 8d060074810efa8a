// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

/** The movement the player's keys ask for: x sideways, y forwards, each from -1 to 1. */
public class ClientInput {
    private Vec2 moveVector = new Vec2(0F, 0F);
    public Vec2 getMoveVector() { return moveVector; }
}
