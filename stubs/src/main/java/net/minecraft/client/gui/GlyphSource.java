// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.util.RandomSource;

/** Gives the glyph for a code point. */
public interface GlyphSource {
    BakedGlyph getGlyph(int codePoint);
    BakedGlyph getRandomGlyph(RandomSource random, int width);
}
