// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** How glyphs of one texture are drawn. Nothing is drawn here, so there is no world render type. */
public record GlyphRenderTypes(Identifier texture) {
    public static GlyphRenderTypes createForColorTexture(Identifier texture) { return new GlyphRenderTypes(texture); }
    public RenderType select(Font.DisplayMode mode) { return null; }
    public RenderPipeline guiPipeline() { return RenderPipelines.GUI_TEXTURED; }
}
