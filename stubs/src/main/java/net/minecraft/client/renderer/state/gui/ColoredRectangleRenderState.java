// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** A filled rectangle from (x0, y0) to (x1, y1) under a pose; col1 at the top, col2 at the bottom. */
public record ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, int x0, int y0, int x1, int y1, int col1, int col2, ScreenRectangle scissorArea) implements GuiElementRenderState {
    @Override public ScreenRectangle bounds() {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f()), b = pose.transformPosition(x1, y1, new Vector2f());
        int x = (int) Math.floor(Math.min(a.x, b.x)), y = (int) Math.floor(Math.min(a.y, b.y));
        return new ScreenRectangle(x, y, (int) Math.ceil(Math.max(a.x, b.x)) - x, (int) Math.ceil(Math.max(a.y, b.y)) - y);
    }
    @Override public void buildVertices(VertexConsumer vertices) {
        vertices.addVertexWith2DPose(pose, x0, y0).setColor(col1);
        vertices.addVertexWith2DPose(pose, x0, y1).setColor(col2);
        vertices.addVertexWith2DPose(pose, x1, y1).setColor(col2);
        vertices.addVertexWith2DPose(pose, x1, y0).setColor(col1);
    }
}
