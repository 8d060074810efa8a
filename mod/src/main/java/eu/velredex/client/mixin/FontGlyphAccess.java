/*
 * Makes Font's getGlyphSource callable as pixo$source, returning the GlyphSource that Font
 * resolves for a FontDescription.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.gui.GlyphSource;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.client.gui.Font;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface FontGlyphAccess {
    @Invoker("getGlyphSource")
    GlyphSource pixo$source(FontDescription glyph);
}
