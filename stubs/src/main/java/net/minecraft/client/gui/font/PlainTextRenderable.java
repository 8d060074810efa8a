// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4fc;

/** An 8 by 8 sprite glyph at (x, y), drawn once for its shadow (if any) and once in its colour. */
public interface PlainTextRenderable extends TextRenderable.Styled {
    float x();
    float y();
    int color();
    int shadowColor();
    float shadowOffset();
    void renderSprite(Matrix4fc pose, VertexConsumer vertices, int light, float dx, float dy, float z, int color);

    @Override default float left() { return x(); }
    @Override default float top() { return y(); }
    @Override default float right() { return x() + 8; }
    @Override default float bottom() { return y() + 8; }
    @Override default float activeLeft() { return left(); }
    @Override default float activeRight() { return right(); }
    @Override default void render(Matrix4fc pose, VertexConsumer vertices, int light, boolean shadow) {
        if (shadow && shadowColor() != 0) renderSprite(pose, vertices, light, shadowOffset(), shadowOffset(), 0, shadowColor());
        renderSprite(pose, vertices, light, 0, 0, 0, color());
    }
}
