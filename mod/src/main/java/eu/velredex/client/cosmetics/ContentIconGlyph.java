/*
 * Turns a content icon id into a font glyph source, so an icon can be drawn inline in text. Each
 * draw looks up the "icon:" texture for the id and builds an Instance quad covering the whole
 * texture. If the texture isn't available yet, nothing is drawn. Animated icons multiply the text
 * colour by a time-based rainbow.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

public final class ContentIconGlyph {
    public static GlyphSource source(String id) { return source(id, false); }

    public static GlyphSource source(String id, boolean animated) {
        return new SingleSpriteSource(new BakedGlyph() {
            // Each icon advances the text by 8 units.
            public GlyphInfo info() { return GlyphInfo.simple(8f); }

            public TextRenderable.Styled createGlyph(float x, float y, int color, int shadow,
                                                     Style style, float boldOffset, float shadowOffset) {
                // Looked up on every draw, so an icon appears once its texture becomes available.
                Identifier texture = ContentTextures.texture("icon:" + id);
                if (texture == null) return null;
                return new Instance(GlyphRenderTypes.createForColorTexture(texture),
                        Minecraft.getInstance().getTextureManager().getTexture(texture).getTextureView(),
                        x, y, animated ? CosmeticColors.multiply(color,
                                CosmeticColors.rainbow(ExtraCosmetics.seconds())) : color,
                        shadow, shadowOffset, style);
            }
        });
    }

    private ContentIconGlyph() {}

    private record Instance(GlyphRenderTypes types, GpuTextureView textureView,
                            float x, float y, int color, int shadowColor,
                            float shadowOffset, Style style) implements PlainTextRenderable {
        public RenderType renderType(Font.DisplayMode mode) { return types.select(mode); }
        public RenderPipeline guiPipeline() { return types.guiPipeline(); }

        /**
         * Emits one quad, shifted by dx and dy, mapping UV 0–1 over the whole texture.
         */
        public void renderSprite(Matrix4fc matrix, VertexConsumer vertices, int light,
                                 float dx, float dy, float z, int tint) {
            float l = left() + dx, r = right() + dx;
            float t = top() + dy, b = bottom() + dy;
            vertices.addVertex(matrix, l, t, z)
                    .setUv(0f, 0f).setColor(tint).setLight(light);
            vertices.addVertex(matrix, l, b, z)
                    .setUv(0f, 1f).setColor(tint).setLight(light);
            vertices.addVertex(matrix, r, b, z)
                    .setUv(1f, 1f).setColor(tint).setLight(light);
            vertices.addVertex(matrix, r, t, z)
                    .setUv(1f, 0f).setColor(tint).setLight(light);
        }
    }
}
