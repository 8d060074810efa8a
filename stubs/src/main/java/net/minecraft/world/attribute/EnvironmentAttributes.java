// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    /** How much of the sky's light reaches the place, 0 to 1. */
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>(1F);
    private EnvironmentAttributes() {}
}
