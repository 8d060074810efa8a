/*
 * Draws the cape as a double-sided cloth sheet from the Frame that CapePhysics produces. prepare
 * runs a vanilla cape-layer body pose, simulates, and stores the frame on the render state.
 * setupAnim reads it back and picks the tint. renderCloth then restores the recorded body pose and
 * emits front and back quads per grid cell, plus thin strips on all four borders. prepare must run
 * before setupAnim for the frame to be current.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws the simulated cape cloth in the vanilla entity pass. */
public final class ClothCapeModel extends Model<AvatarRenderState> {
    /**
     * Only used to compute and then reapply the body pose; this model's own root is empty.
     */
    private final HumanoidModel<AvatarRenderState> poseModel =
            new HumanoidModel<>(PlayerCapeModel.createCapeLayer().bakeRoot());
    private final Vector3f normal = new Vector3f();
    private CapePhysics.Frame frame;
    private int tint = -1;

    public ClothCapeModel() {
        super(new ModelPart(List.of(), Map.of()), RenderTypes::entitySolid);
    }

    public boolean prepare(AvatarRenderState state) {
        poseModel.setupAnim(state);
        CapePhysics.Frame result = CapePhysics.prepare(state, poseModel);
        ((CapeRenderState) state).pixo$cloth(result);
        // False means physics is off or no owner was found, and no frame was stored.
        return result != null;
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        frame = ((CapeRenderState) state).pixo$cloth();
        CapeRenderState cosmetics = (CapeRenderState) state;
        // A rainbow tint applies only when this cape's key is in the chroma set; -1 leaves the
        // colour unchanged.
        tint = state.skin.cape() != null && cosmetics.pixo$chroma()
                .contains(CosmeticColors.capeKey(state.skin.cape().texturePath()))
                ? CosmeticColors.rainbow(cosmetics.pixo$cosmeticTime()) : -1;
    }

    public void renderCloth(PoseStack poseStack, VertexConsumer vertices, int light, int overlay, int color) {
        if (frame == null) return;
        color = CosmeticColors.multiply(color, tint);
        poseStack.pushPose();
        ModelPart body = poseModel.body;
        body.x = frame.bodyX; body.y = frame.bodyY; body.z = frame.bodyZ;
        body.xRot = frame.pitch; body.yRot = frame.yaw; body.zRot = frame.roll;
        body.translateAndRotate(poseStack);
        // Pushes the sheet 1/8 behind the body pivot.
        poseStack.translate(0, 0, 1 / 8f);

        PoseStack.Pose pose = poseStack.last();
        int width = 9, height = 13;
        // Each of the 8×12 cells is drawn twice: once facing out, and once with reversed winding
        // and side -1 so the back faces the other way.
        for (int y = 0; y < height - 1; y++) for (int x = 0; x < width - 1; x++) {
            int a = y * width + x, b = a + 1, c = b + width, d = a + width;
            face(pose, vertices, a, b, c, d, 1, light, overlay, color);
            face(pose, vertices, b, a, d, c, -1, light, overlay, color);
        }
        // Top and bottom border strips, then left and right ones, close off the gap between the
        // two offset faces.
        for (int x = 0; x < width - 1; x++) {
            edge(pose, vertices, x + 1, x, 0, light, overlay, color);
            edge(pose, vertices, (height - 1) * width + x, (height - 1) * width + x + 1, 1, light, overlay, color);
        }
        for (int y = 0; y < height - 1; y++) {
            edge(pose, vertices, y * width, (y + 1) * width, 2, light, overlay, color);
            edge(pose, vertices, (y + 1) * width + width - 1, y * width + width - 1, 3, light, overlay, color);
        }
        poseStack.popPose();
    }

    private void face(PoseStack.Pose pose, VertexConsumer vertices, int a, int b, int c, int d,
                      int side, int light, int overlay, int color) {
        faceVertex(pose, vertices, a, side, light, overlay, color);
        faceVertex(pose, vertices, b, side, light, overlay, color);
        faceVertex(pose, vertices, c, side, light, overlay, color);
        faceVertex(pose, vertices, d, side, light, overlay, color);
    }

    private void faceVertex(PoseStack.Pose pose, VertexConsumer vertices, int index, int side,
                            int light, int overlay, int color) {
        float x = index % 9 / 8f, y = index / 9 / 12f;
        // Front and back sample different 10-pixel-wide regions, swapped when the frame's
        // alternate-atlas flag is set. Example: side 1, px false, column 0 gives u (1 + 10)/64 =
        // 11/64. Rows span texture pixels 1 to 17 of 32.
        float baseU = side > 0 == frame.px ? 12 : 1, v = 1 + y * 16;
        vertex(pose, vertices, index, side, (baseU + (side > 0 ? 1 - x : x) * 10) / 64,
                v / 32, side, light, overlay, color);
    }

    private void edge(PoseStack.Pose pose, VertexConsumer vertices, int a, int b,
                      int side, int light, int overlay, int color) {
        // Side 0 is the top border, 1 the bottom, 2 the left, 3 the right. Left and right strips
        // sample a one-pixel column at u 0 or 11.
        float u0 = (side == 3 ? 11 : 0) / 64f;
        float u1 = u0 + 1 / 64f;
        float v0 = (1 + a / 9 / 12f * 16) / 32f;
        float v1 = (1 + b / 9 / 12f * 16) / 32f;
        // Top and bottom edges sample the cape's top strip of the texture.
        if (side < 2) {
            u0 = (1 + a % 9 / 8f * 10) / 64f;
            u1 = (1 + b % 9 / 8f * 10) / 64f;
            v0 = 0; v1 = 1 / 32f;
        }
        // Offsets +1 and -1 put the strip's corners on the front and back faces, so each strip
        // spans the sheet's thickness.
        vertex(pose, vertices, a, 1, u0, v0, side + 2, light, overlay, color);
        vertex(pose, vertices, b, 1, u1, side < 2 ? v0 : v1, side + 2, light, overlay, color);
        vertex(pose, vertices, b, -1, u1, v1, side + 2, light, overlay, color);
        vertex(pose, vertices, a, -1, u0, side < 2 ? v1 : v0, side + 2, light, overlay, color);
    }

    private void vertex(PoseStack.Pose pose, VertexConsumer vertices, int index, int offset,
                        float u, float v, int face, int light, int overlay, int color) {
        int i = index * 3;
        float[] p = frame.points, n = frame.normals;
        // Each face sits 0.009 along the normal, on the side given by offset, so front and back
        // don't overlap.
        float pad = 0.0090f * offset;
        float x = p[i] + n[i] * pad;
        float y = p[i + 1] + n[i + 1] * pad;
        float z = p[i + 2] + n[i + 2] * pad;
        Matrix4f m = pose.pose();
        // Manual row-vector multiply by the pose matrix, including translation.
        float px = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
        float py = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
        float pz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
        if (face == 1 || face == -1) {
            normal.set(n[i] * face, n[i + 1] * face, n[i + 2] * face);
        } else {
            // Border strips use fixed axis normals: face 2 is -y, 3 is +y, 4 is -x and 5 is +x.
            normal.set(face == 4 ? -1 : face == 5 ? 1 : 0,
                    face == 2 ? -1 : face == 3 ? 1 : 0, 0);
        }
        pose.transformNormal(normal, normal);
        vertices.addVertex(px, py, pz, color, u, v, overlay, light, normal.x, normal.y, normal.z);
    }
}
