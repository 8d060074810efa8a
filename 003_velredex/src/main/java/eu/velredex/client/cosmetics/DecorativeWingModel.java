/*
 * Renders a wing cosmetic as two flat, flapping, textured quads attached to the body part of a
 * player model. method_2819 copies the body pose from the render state and stores the design,
 * animation time and chroma flag in fields. renderMesh reads those fields, so it depends on
 * method_2819 having run for the same state. Each side is mirrored across the body and drawn with
 * both windings.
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
import net.minecraft.class_7833;
import net.minecraft.class_9950;

public final class DecorativeWingModel extends class_3879<class_10055> implements CosmeticMesh {
    /**
     * Posed from the render state in method_2819 so that its field_3391 part can serve as the
     * wings' anchor transform.
     */
    private final class_572<class_10055> body = new class_572(class_9950.method_62108().method_32109());
    private ExtraCosmetics.Design design;
    private double time;
    private boolean chroma;

    public DecorativeWingModel() {
        super(new class_630(List.of(), Map.of()), class_12249::method_75990);
    }

    @Override
    public void method_2819(class_10055 state) {
        body.method_17087(state);
        var cape = (CapeRenderState) state;
        // design is null when the wing key matches no known design, and renderMesh then draws
        // nothing.
        design = ExtraCosmetics.get(cape.pixo$wing());
        time = cape.pixo$cosmeticTime();
        chroma = cape.pixo$chroma().contains(cape.pixo$wing());
    }

    @Override
    public void renderMesh(class_4587 pose, class_4588 out, int light, int overlay, int color) {
        if (design == null) return;
        if (chroma) color = CosmeticColors.multiply(color, CosmeticColors.rainbow(time));
        pose.method_22903();
        body.field_3391.method_22703(pose);
        pose.method_46416(0f, design.offsetY(), design.offsetZ());
        float flap = design.flap(time);
        int frame = design.frame(time);
        // side is -1 for one wing and 1 for the other, and it mirrors the sideways offset, the
        // flap rotation and the horizontal extent x.
        for (int side : new int[]{-1, 1}) {
            pose.method_22903();
            pose.method_22904(side * 0.06, 0, 0);
            pose.method_22907(class_7833.field_40716.rotation(-side * flap));
            // With two variants the side -1 wing uses cell 0 and the side 1 wing uses cell 1. The
            // side -1 wing also swaps its local u range (u1 at 1, u2 at 0), so its texture is
            // mirrored.
            int variant = design.variants() == 2 ? side < 0 ? 0 : 1 : 0;
            float u1 = design.u(frame, variant, design.variants() == 2 && side < 0 ? 1f : 0f);
            float u2 = design.u(frame, variant, design.variants() == 2 && side < 0 ? 0f : 1f);
            float v1 = design.v(frame, variant, 0);
            float v2 = design.v(frame, variant, 1);
            float x = side * design.width();
            // Two-variant quads hang fully above the anchor (top -height, bottom 0). Other quads
            // start 35% above it, so height 1.1 gives top -0.385 and bottom 0.715.
            float top = -design.height() * (design.variants() == 2 ? 1f : 0.35f);
            float bottom = top + design.height();
            class_4587.class_4665 entry = pose.method_23760();
            // Emit the quad twice with opposite winding so it is visible from both sides
            for (int face : new int[]{-1, 1}) {
                // face * side > 0 selects the top-first order, and a change in either sign
                // reverses the corner order. Each wing therefore gets one quad per winding, with
                // normal z equal to face.
                float[][] points = face * side > 0
                        ? new float[][]{{0, top, u1, v1}, {x, top, u2, v1}, {x, bottom, u2, v2}, {0, bottom, u1, v2}}
                        : new float[][]{{0, bottom, u1, v2}, {x, bottom, u2, v2}, {x, top, u2, v1}, {0, top, u1, v1}};
                for (float[] point : points)
                    CosmeticMesh.vertex(entry, out, point[0], point[1], 0, point[2], point[3], 0, 0, face, light, overlay, color);
            }
            pose.method_22909();
        }
        pose.method_22909();
    }
}
