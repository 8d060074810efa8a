/*
 * Draws a simulated cape as a thick cloth mesh. prepare poses an internal body model from the
 * state, runs CapePhysics.prepare and stores the resulting frame on the state. method_2819 later
 * reads the frame back and picks a tint. renderCloth then re-poses the body from the frame and
 * emits front, back and edge quads over the 9 × 13 point grid, drawing nothing when no frame was
 * found.
 */
package eu.velredex.client.cosmetics;

import java.util.List;
import java.util.Map;

import net.minecraft.class_10055;
import net.minecraft.class_12249;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_9950;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ClothCapeModel extends class_3879<class_10055> {
    /**
     * Used only for body pose; renderCloth overwrites its body part from the frame before drawing.
     */
    private final class_572<class_10055> poseModel = new class_572(class_9950.method_62108().method_32109());
    private final Vector3f normal = new Vector3f();
    private CapePhysics.Frame frame;
    private int tint = -1;

    public ClothCapeModel() { super(new class_630(List.of(), Map.of()), class_12249::method_75982); }

    /**
     * Returns false when CapePhysics gave no frame; the null is still stored on the state, so
     * method_2819 will not pick up an older frame.
     */
    public boolean prepare(class_10055 state) {
        poseModel.method_17087(state);
        var f = CapePhysics.prepare(state, poseModel);
        ((CapeRenderState) state).pixo$cloth(f);
        return f != null;
    }

    @Override
    public void method_2819(class_10055 state) {
        frame = ((CapeRenderState) state).pixo$cloth();
        var c = (CapeRenderState) state;
        // The tint is the rainbow colour only when the chroma set holds the cape texture's key,
        // and -1 otherwise.
        tint = state.field_53520.comp_1627() != null
            && c.pixo$chroma().contains(CosmeticColors.capeKey(state.field_53520.comp_1627().comp_3627()))
            ? CosmeticColors.rainbow(c.pixo$cosmeticTime()) : -1;
    }


    public void renderCloth(class_4587 pose, class_4588 out, int light, int overlay, int color) {
        if (frame == null) return;
        color = CosmeticColors.multiply(color, tint);
        pose.method_22903();
        class_630 body = poseModel.field_3391;
        body.field_3657 = frame.bodyX; body.field_3656 = frame.bodyY; body.field_3655 = frame.bodyZ;
        body.field_3654 = frame.pitch; body.field_3675 = frame.yaw; body.field_3674 = frame.roll;
        // The frame's body transform is applied first, and then the whole mesh is pushed 0.125
        // along z.
        body.method_22703(pose);
        pose.method_22904(0, 0, .125);
        class_4587.class_4665 transform = pose.method_23760();
        int cols = 9, rows = 13;
        // Each of the 12 × 8 cells gives a front quad (side 1) and a back quad (side -1), the back
        // using reversed order b, a, d, c.
        for (int row = 0; row < rows - 1; row++) for (int col = 0; col < cols - 1; col++) {
            int a = row * cols + col, b = a + 1, c = b + cols, d = a + cols;
            face(transform, out, a, b, c, d, 1, light, overlay, color);
            face(transform, out, b, a, d, c, -1, light, overlay, color);
        }
        // Edge strips close the slab: side 0 runs along the top row, 1 along the bottom row, 2
        // down the left column and 3 down the right column.
        for (int col = 0; col < cols - 1; col++) {
            edge(transform, out, col + 1, col, 0, light, overlay, color);
            edge(transform, out, (rows - 1) * cols + col, (rows - 1) * cols + col + 1, 1, light, overlay, color);
        }
        for (int row = 0; row < rows - 1; row++) {
            edge(transform, out, row * cols, (row + 1) * cols, 2, light, overlay, color);
            edge(transform, out, (row + 1) * cols + cols - 1, row * cols + cols - 1, 3, light, overlay, color);
        }
        pose.method_22909();
    }

    private void face(class_4587.class_4665 pose, class_4588 out, int a, int b, int c, int d, int side,
                      int light, int overlay, int color) {
        faceVertex(pose, out, a, side, light, overlay, color);
        faceVertex(pose, out, b, side, light, overlay, color);
        faceVertex(pose, out, c, side, light, overlay, color);
        faceVertex(pose, out, d, side, light, overlay, color);
    }

    private void faceVertex(class_4587.class_4665 pose, class_4588 out, int index, int side,
                            int light, int overlay, int color) {
        // index / 9 is integer division before the divide by 12, so row runs from 0 to 1 in 12
        // steps. Example: index 0 on the front without alternateAtlas gets base 1 and column 0
        // mirrored to 1, giving u = 11/64 and v = 1/32.
        float column = index % 9 / 8F, row = index / 9 / 12F;
        // alternateAtlas swaps which face samples the 10-pixel strip starting at pixel 1 and which
        // samples the strip at pixel 12.
        float base = side > 0 == frame.alternateAtlas ? 12 : 1;
        vertex(pose, out, index, side, (base + (side > 0 ? 1 - column : column) * 10) / 64F,
                (1 + row * 16F) / 32F, side, light, overlay, color);
    }

    private void edge(class_4587.class_4665 pose, class_4588 out, int a, int b, int side,
                      int light, int overlay, int color) {
        // Left and right edges sample a one-pixel column at u 0 or 11, with v following the rows.
        // Top and bottom edges sample a one-pixel row from v 0 to 1/32, with u following the
        // columns.
        float u0 = (side == 3 ? 11 : 0) / 64F, u1 = u0 + 1 / 64F;
        float va = (1 + a / 9 / 12F * 16F) / 32F, vb = (1 + b / 9 / 12F * 16F) / 32F;
        if (side < 2) {
            u0 = (1 + a % 9 / 8F * 10F) / 64F; u1 = (1 + b % 9 / 8F * 10F) / 64F;
            va = 0; vb = 1 / 32F;
        }
        // Each edge quad joins the outer (offset 1) and inner (offset -1) copies of two
        // neighbouring points.
        vertex(pose, out, a, 1, u0, va, side + 2, light, overlay, color);
        vertex(pose, out, b, 1, u1, side < 2 ? va : vb, side + 2, light, overlay, color);
        vertex(pose, out, b, -1, u1, vb, side + 2, light, overlay, color);
        vertex(pose, out, a, -1, u0, side < 2 ? vb : va, side + 2, light, overlay, color);
    }

    private void vertex(class_4587.class_4665 pose, class_4588 out, int index, int offset,
                        float u, float v, int face, int light, int overlay, int color) {
        int i = index * 3;
        float[] p = frame.points, n = frame.normals;
        // Points are pushed 0.009 along their normal to either side, so the front and back layers
        // sit 0.018 apart.
        float thickness = .009F * offset;
        float x = p[i] + n[i] * thickness, y = p[i + 1] + n[i + 1] * thickness, z = p[i + 2] + n[i + 2] * thickness;
        Matrix4f m = pose.method_23761();
        // A column-major matrix transform, including translation, done by hand.
        float xx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
        float yy = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
        float zz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
        // Faces 1 and -1 use the point normal, flipped for the back. Edge faces use fixed axes: 2
        // is -y, 3 is +y, 4 is -x and 5 is +x. The normal vector is a single scratch object
        // overwritten for each vertex.
        if (face == 1 || face == -1) normal.set(n[i] * face, n[i + 1] * face, n[i + 2] * face);
        else normal.set(face == 4 ? -1 : face == 5 ? 1 : 0, face == 2 ? -1 : face == 3 ? 1 : 0, 0);
        pose.method_56821(normal, normal);
        out.method_23919(xx, yy, zz, color, u, v, overlay, light, normal.x, normal.y, normal.z);
    }
}
