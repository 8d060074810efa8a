// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** The name of a group of registry entries (items, fluids). */
public record TagKey<T>(Identifier location) {}
