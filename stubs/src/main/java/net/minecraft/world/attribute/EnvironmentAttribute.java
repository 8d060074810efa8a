// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.attribute;

/** A value the surroundings give at a place, such as how much sky light falls there. */
public final class EnvironmentAttribute<T> {
    private final T defaultValue;
    public EnvironmentAttribute(T defaultValue) { this.defaultValue = defaultValue; }
    public T defaultValue() { return defaultValue; }
}
