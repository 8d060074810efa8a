// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.effect;

/** A kind of status effect, good or bad for whoever has it. */
public class MobEffect {
    private final boolean beneficial;
    public MobEffect(boolean beneficial) { this.beneficial = beneficial; }
    public boolean isBeneficial() { return beneficial; }
}
