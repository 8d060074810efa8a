// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.attribute;

/** Reads environment attributes at the camera; the stand-in level has no biomes or weather that change them. */
public class EnvironmentAttributeProbe {
    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) { return attribute.defaultValue(); }
}
