// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.resources;

/** The name of an entry in the registry named by the first identifier. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
