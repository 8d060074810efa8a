// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4fc;

/** A placed piece of text (one glyph) with its bounds and how it is drawn. */
public interface TextRenderable {
    float left();
    float top();
    float right();
    float bottom();
    RenderType renderType(Font.DisplayMode mode);
    RenderPipeline guiPipeline();
    GpuTextureView textureView();
    void render(Matrix4fc pose, VertexConsumer vertices, int light, boolean shadow);

    /** A glyph that carries its style and the horizontal span that reacts to the pointer. */
    interface Styled extends TextRenderable {
        Style style();
        float activeLeft();
        float activeRight();
    }
}
