// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.server.packs.resources.ResourceManager;

/** Loads the game's fonts; the stand-in font needs none, so there is nothing to load, apply or look up. */
public class FontManager {
    /** The glyphs of a font made of atlas sprites; the stand-in has none. */
    private GlyphSource getSpriteFont(FontDescription.AtlasSprite font) { return null; }

    /** Takes the fonts loaded from the resources. */
    private void apply(ResourceManager resources) { }

    /** Follows the font options (uniform font, Japanese glyph variants). */
    public void updateOptions(Options options) { }
}
