/*
 * Rebuilds the CapeBody volumes from the current pose of a player model, turning six bones into
 * oriented boxes. Each box is brought into the frame of the body bone, offset along z, by
 * multiplying with the inverse of that frame. update clears the old volumes first, so each call
 * replaces the whole set.
 */
package eu.velredex.client.cosmetics;

import net.minecraft.class_10055;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_7920;

import org.joml.Matrix4f;

final class PosedCapeBody {
	final CapeBody volumes = new CapeBody();

	private final Matrix4f inverse = new Matrix4f();
	private final Matrix4f part = new Matrix4f();

	void update(class_572<class_10055> model, class_10055 state) {
		volumes.clear();
		// Volumes are expressed relative to the cape anchor behind the body
		transform(inverse.identity(), model.field_3391);
		// Because the translate comes before the invert, positions end up relative to a point
		// 0.125 along the body's local z.
		inverse.translate(0.0f, 0.0f, 0.125f).invert();
		// The arguments are the centre and half-extents in model pixels, which box divides by 16,
		// plus a clearance added after scaling.
		box(model.field_3391, 0.0f, 6.0f, 0.0f, 4.0f, 6.0f, 2.0f, 0.022f);
		box(model.field_3398, 0.0f, -4.0f, 0.0f, 4.0f, 4.0f, 4.0f, 0.025f);
		boolean slim = state.field_53520.comp_1629() == class_7920.field_41122;
		// Slim skins get narrower boxes (half-width 1.5 instead of 2) moved half a pixel inward.
		box(model.field_27433, slim ? 0.5f : 1.0f, 4.0f, 0.0f, slim ? 1.5f : 2.0f, 6.0f, 2.0f, 0.02f);
		box(model.field_3401, slim ? -0.5f : -1.0f, 4.0f, 0.0f, slim ? 1.5f : 2.0f, 6.0f, 2.0f, 0.02f);
		box(model.field_3397, 0.0f, 6.0f, 0.0f, 2.0f, 6.0f, 2.0f, 0.02f);
		box(model.field_3392, 0.0f, 6.0f, 0.0f, 2.0f, 6.0f, 2.0f, 0.02f);
	}

	private static void transform(Matrix4f matrix, class_630 bone) {
		// The pivot is converted from pixels to blocks, rotations are applied in Z, Y, X order,
		// and the bone's scale comes last.
		matrix.translate(bone.field_3657 / 16.0f, bone.field_3656 / 16.0f, bone.field_3655 / 16.0f)
				.rotateZYX(bone.field_3674, bone.field_3675, bone.field_3654)
				.scale(bone.field_37938, bone.field_37939, bone.field_37940);
	}

	private void box(class_630 bone, float cx, float cy, float cz, float hx, float hy, float hz, float clearance) {
		part.set(inverse);
		transform(part, bone);
		part.translate(cx / 16.0f, cy / 16.0f, cz / 16.0f);

		// The length of each basis row gives that axis's scale. Dividing by it below leaves a pure
		// rotation, and the scale stretches the half-extents instead.
		float sx = (float) Math.sqrt(part.m00() * part.m00() + part.m01() * part.m01() + part.m02() * part.m02());
		float sy = (float) Math.sqrt(part.m10() * part.m10() + part.m11() * part.m11() + part.m12() * part.m12());
		float sz = (float) Math.sqrt(part.m20() * part.m20() + part.m21() * part.m21() + part.m22() * part.m22());
		// A collapsed axis with scale under 1e-6 adds no volume, which also avoids dividing by
		// nearly zero.
		if (Math.min(sx, Math.min(sy, sz)) < 1e-06) return;
		volumes.add(part.m30(), part.m31(), part.m32(),
				hx / 16.0f * sx + clearance, hy / 16.0f * sy + clearance, hz / 16.0f * sz + clearance,
				part.m00() / sx, part.m01() / sx, part.m02() / sx,
				part.m10() / sy, part.m11() / sy, part.m12() / sy,
				part.m20() / sz, part.m21() / sz, part.m22() / sz);
	}
}
