// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font.providers;

import net.minecraft.resources.Identifier;

/** A font provider that reads a TrueType file. */
public record TrueTypeGlyphProviderDefinition(Identifier location) {
}
