// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.font;

/** A source of glyphs, as loaded from a font definition. */
public interface GlyphProvider {
}
