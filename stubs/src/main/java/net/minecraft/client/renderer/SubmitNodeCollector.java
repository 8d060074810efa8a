// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;

/** Takes what a frame should draw (models, text) for later drawing; order selects a later batch. */
public interface SubmitNodeCollector {
    SubmitNodeCollector order(int order);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay,
                         int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling);

    /** The same, tinted with an ARGB colour, with the texture taken from a sprite when one is given. */
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay, int tintedColor,
                         TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling);

    void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay, TextureAtlasSprite sprite,
                         boolean sheeted, boolean foil, int tintColor, ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor);

    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode,
                    int light, int color, int backgroundColor, int outlineColor);

    /** Writes vertices for one custom submission, in the pose it was submitted with. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
