// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

/** A kind of data an item can carry; compared by identity. */
public final class DataComponentType<T> {
    private final Identifier id;

    DataComponentType(Identifier id) { this.id = id; }

    @Override public String toString() { return id.toString(); }
}
