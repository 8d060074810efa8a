// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

/** One element of a GUI frame: how it is drawn, where it may draw, and its vertices. */
public interface GuiElementRenderState {
    RenderPipeline pipeline();
    TextureSetup textureSetup();
    ScreenRectangle scissorArea();
    ScreenRectangle bounds();
    void buildVertices(VertexConsumer vertices);
}
