// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity.player;

/** What a player may do: fly (and whether flying now), and how fast it flies. */
public class Abilities {
    public boolean mayfly, flying;
    private final float flyingSpeed = 0.05F;
    public float getFlyingSpeed() { return flyingSpeed; }
}
