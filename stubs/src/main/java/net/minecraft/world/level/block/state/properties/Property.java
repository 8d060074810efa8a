// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block.state.properties;

/** A named property a block's states vary by. */
public class Property<T> {
    private final String name;
    public Property(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
