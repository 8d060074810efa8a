// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.font;

/** Measurements of one glyph. */
public interface GlyphInfo {
    float getAdvance();

    /** The advance with bold text, which is drawn twice one pixel apart. */
    default float getAdvance(boolean bold) { return getAdvance() + (bold ? 1 : 0); }

    static GlyphInfo simple(float advance) { return () -> advance; }
}
