/*
 * Supplies a font glyph source whose single glyph is 8 units wide and draws a loaded content icon
 * texture as one textured quad in the text color. The texture is looked up each time a glyph
 * instance is created, so an icon that is not loaded yet produces no renderable and starts
 * appearing once it is. Chroma glyphs recompute the rainbow tint at each creation, giving a color
 * that changes over time.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.PlainTextRenderable;
import net.minecraft.client.gui.font.SingleSpriteSource;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4fc;

/** Draws an 8px content icon texture as a colored glyph. */
public final class ContentIconGlyph {
  /**
   * Same as the two-argument form with chroma off.
   */
  public static GlyphSource source(String id) { return source(id, false); }

  /** When chroma is set, the glyph color is tinted with the rainbow color. */
  public static GlyphSource source(String id, boolean chroma) {
    return new SingleSpriteSource(new BakedGlyph() {
      @Override public GlyphInfo info() { return GlyphInfo.simple(8f); }
      @Override public TextRenderable.Styled createGlyph(float x, float y, int color, int shadow, Style style, float boldOffset, float shadowOffset) {
        // Icons are keyed in ContentTextures with an icon: prefix.
        Identifier texture = ContentTextures.texture("icon:" + id);
        if (texture == null) return null;
        // With chroma, the text color is multiplied by the rainbow color for the current
        // ExtraCosmetics.seconds value; without it, the color passes through unchanged.
        return new Instance(GlyphRenderTypes.createForColorTexture(texture),
            Minecraft.getInstance().getTextureManager().getTexture(texture).getTextureView(),
            x, y, chroma ? CosmeticColors.multiply(color, CosmeticColors.rainbow(
                ExtraCosmetics.seconds())) : color, shadow, shadowOffset, style);
      }
    });
  }

  private record Instance(GlyphRenderTypes types, GpuTextureView textureView, float x, float y, int color,
      int shadowColor, float shadowOffset, Style style) implements PlainTextRenderable {
    /**
     * Picks, for the display mode, one of the render types created for this texture.
     */
    @Override public RenderType renderType(Font.DisplayMode mode) { return types.select(mode); }
    @Override public RenderPipeline guiPipeline() { return types.guiPipeline(); }
    public void renderSprite(Matrix4fc pose, VertexConsumer consumer, int light, float glyphX, float glyphY, float depth, int vertexColor) {
      // Offsets the glyph bounds by the draw position. The four vertices go top-left, bottom-left,
      // bottom-right, top-right, with UVs covering the whole texture from 0 to 1.
      float left = left() + glyphX, right = right() + glyphX, top = top() + glyphY, bottom = bottom() + glyphY;
      consumer.addVertex(pose, left, top, depth).setUv(0, 0).setColor(vertexColor).setLight(light);
      consumer.addVertex(pose, left, bottom, depth).setUv(0, 1).setColor(vertexColor).setLight(light);
      consumer.addVertex(pose, right, bottom, depth).setUv(1, 1).setColor(vertexColor).setLight(light);
      consumer.addVertex(pose, right, top, depth).setUv(1, 0).setColor(vertexColor).setLight(light);
    }
  }

  private ContentIconGlyph() {}
}
