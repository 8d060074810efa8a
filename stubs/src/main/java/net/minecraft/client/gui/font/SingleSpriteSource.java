// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font;

import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.util.RandomSource;

/** A glyph source that answers every code point with the one glyph. */
public class SingleSpriteSource implements GlyphSource {
    private final BakedGlyph glyph;
    public SingleSpriteSource(BakedGlyph glyph) { this.glyph = glyph; }
    @Override public BakedGlyph getGlyph(int codePoint) { return glyph; }
    @Override public BakedGlyph getRandomGlyph(RandomSource random, int width) { return glyph; }
}
