// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.Style;

/** A glyph ready to place: its metrics and the drawable it makes at a position (null when nothing shows). */
public interface BakedGlyph {
    GlyphInfo info();
    TextRenderable.Styled createGlyph(float x, float y, int color, int shadowColor, Style style, float boldOffset, float shadowOffset);
}
