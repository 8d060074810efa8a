/*
 * Converts the posed player model into oriented boxes in a frame fixed to the body, for use as
 * cape collision volumes. update clears the previous volumes and stores the inverse of the body
 * transform. Each part's transform is then composed onto that inverse, so boxes come out relative
 * to the body. Part offsets and half extents are in model pixels and are divided by 16.
 */
package eu.velredex.client.cosmetics;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.PlayerModelType;

import org.joml.Matrix4f;

final class PosedCapeBody {
    final CapeBody volumes = new CapeBody();
    private final Matrix4f inverse = new Matrix4f();
    private final Matrix4f part = new Matrix4f();

    void update(HumanoidModel<AvatarRenderState> model, AvatarRenderState state) {
        volumes.clear();
        transform(inverse.identity(), model.body);
        // The frame origin is shifted 0.125 (2 pixels) along z from the body pivot before
        // inverting.
        inverse.translate(0, 0, 0.125f).invert();
        // The arguments are the centre offset from the part's pivot and the half extents, both in
        // pixels, and then a clearance in model units added to each half extent.
        box(model.body, 0, 6, 0, 4, 6, 2, .022f);
        box(model.head, 0, -4, 0, 4, 4, 4, .025f);
        boolean slim = state.skin.model() == PlayerModelType.SLIM;
        // Slim arms use a 1.5-pixel half width with the centre shifted 0.5 instead of 1, matching
        // their narrower shape.
        box(model.leftArm, slim ? .5f : 1, 4, 0, slim ? 1.5f : 2, 6, 2, .020f);
        box(model.rightArm, slim ? -.5f : -1, 4, 0, slim ? 1.5f : 2, 6, 2, .020f);
        box(model.leftLeg, 0, 6, 0, 2, 6, 2, .020f);
        box(model.rightLeg, 0, 6, 0, 2, 6, 2, .020f);
    }

    private static void transform(Matrix4f m, ModelPart bone) {
        // Applies the pivot translation in pixels/16, then Z, Y and X rotations, then the part's
        // scale, all in that order.
        m.translate(bone.x / 16, bone.y / 16, bone.z / 16).rotateZYX(bone.zRot, bone.yRot, bone.xRot).scale(bone.xScale, bone.yScale, bone.zScale);
    }

    private void box(ModelPart bone, float cx, float cy, float cz, float hx, float hy, float hz, float clearance) {
        part.set(inverse); transform(part, bone);
        part.translate(cx / 16, cy / 16, cz / 16);
        // sx, sy and sz are the lengths of the three basis columns, which give the scale along
        // each local axis.
        float sx = (float) Math.sqrt(part.m00() * part.m00() + part.m01() * part.m01() + part.m02() * part.m02());
        float sy = (float) Math.sqrt(part.m10() * part.m10() + part.m11() * part.m11() + part.m12() * part.m12());
        float sz = (float) Math.sqrt(part.m20() * part.m20() + part.m21() * part.m21() + part.m22() * part.m22());
        // A near-zero scale would make the axis division below blow up, so that part adds no
        // volume.
        if (Math.min(sx, Math.min(sy, sz)) < 1.0e-6) return;
        // The centre is the matrix translation, the half extents are scaled and padded, and the
        // axes are unit vectors. For the body with unit scale, the x half extent is
        // 4/16+0.022=0.272.
        volumes.add(part.m30(), part.m31(), part.m32(), hx / 16 * sx + clearance, hy / 16 * sy + clearance, hz / 16 * sz + clearance,
                part.m00() / sx, part.m01() / sx, part.m02() / sx, part.m10() / sy, part.m11() / sy, part.m12() / sy,
                part.m20() / sz, part.m21() / sz, part.m22() / sz);
    }
}
