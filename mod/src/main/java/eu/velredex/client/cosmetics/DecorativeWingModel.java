/*
 * Draws a pair of flat, animated, flapping wing quads fixed to the player's body. setupAnim must
 * run before renderMesh: it poses an internal humanoid body from the render state and stores the
 * wing design, time and chroma flag that renderMesh reads. Each side is moved to the body, turned
 * by the design's flap angle, and mapped to the current sprite-sheet frame. It is then drawn as
 * two quads facing opposite ways so it shows from both sides.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public final class DecorativeWingModel extends Model<AvatarRenderState> implements CosmeticMesh {
    private final HumanoidModel<AvatarRenderState> body;
    private ExtraCosmetics.Design design;
    private double time;
    private boolean chroma;

    public DecorativeWingModel() {
        // The root part is empty, and all geometry is emitted by renderMesh.
        super(new ModelPart(List.of(), Map.of()), RenderTypes::entityCutout);
        // This body model is used only to get the animated torso transform.
        body = new HumanoidModel<>(PlayerCapeModel.createCapeLayer().bakeRoot());
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        body.setupAnim(state);
        // This cast requires the render state to also implement CapeRenderState.
        var wings = (CapeRenderState) state;
        design = ExtraCosmetics.get(wings.pixo$wing());
        time = wings.pixo$cosmeticTime();
        chroma = wings.pixo$chroma().contains(wings.pixo$wing());
    }

    @Override
    public void renderMesh(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        // An unknown or empty wing key gives a null design, and then nothing is drawn.
        if (design == null) return;
        // The rainbow colour for the current time is multiplied into the given colour.
        if (chroma) color = CosmeticColors.multiply(color, CosmeticColors.rainbow(time));

        pose.pushPose();
        body.body.translateAndRotate(pose);
        pose.translate(0, design.offsetY(), design.offsetZ());
        float angle = design.flap(time);
        int frame = design.frame(time);
        for (int side : new int[]{-1, 1}) {
            pose.pushPose();
            pose.translate(side * 0.06, 0, 0);
            pose.mulPose(Axis.YP.rotation(-side * angle));
            // With two variants, side -1 uses variant 0 with its u edges swapped and side 1 uses
            // variant 1. Otherwise both sides share variant 0, and x = side * width mirrors it.
            int variant = design.variants() == 2 ? side < 0 ? 0 : 1 : 0;
            float u0 = design.u(frame, variant, design.variants() == 2 && side < 0 ? 1 : 0);
            float u1 = design.u(frame, variant, design.variants() == 2 && side < 0 ? 0 : 1);
            float v0 = design.v(frame, variant, 0), v1 = design.v(frame, variant, 1);
            // Two-variant wings start a full height above the pivot, and others start 0.35 of it
            // above. For height 1.1 that is top -0.385 and bottom 0.715.
            float x = side * design.width(), top = -design.height() * (design.variants() == 2 ? 1f : 0.35f),
                    bottom = top + design.height();
            PoseStack.Pose matrix = pose.last();
            for (int face : new int[]{-1, 1}) {
                // When face * side is positive, the winding is reversed, so each of the two quads
                // faces the way its normal z of -1 or 1 says.
                float[][] vertices = face * side > 0 ? new float[][]{
                        {0, top, u0, v0}, {x, top, u1, v0}, {x, bottom, u1, v1}, {0, bottom, u0, v1}
                } : new float[][]{
                        {0, bottom, u0, v1}, {x, bottom, u1, v1}, {x, top, u1, v0}, {0, top, u0, v0}
                };
                for (var vertex : vertices)
                    CosmeticMesh.vertex(matrix, consumer, vertex[0], vertex[1], 0, vertex[2], vertex[3], 0, 0, face, light, overlay, color);
            }
            pose.popPose();
        }
        pose.popPose();
    }
}
