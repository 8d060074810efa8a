// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A font provider that reads a TrueType file. */
public record TrueTypeGlyphProviderDefinition(Identifier location) {
    /** Reads the file; the stand-in font draws nothing, so the provider has no glyphs. */
    public GlyphProvider load(ResourceManager resources) throws IOException {
        try (InputStream in = resources.open(location)) { in.readAllBytes(); }
        return new GlyphProvider() { };
    }
}
