package eu.velredex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Filled faces of an outlined block shape, as position-colour quads. */
public final class BlockFaces {
    /** Grows each box a little so the fill does not flicker against the block's own faces. */
    private static final double GROW = 0.002;

    /** The six faces of the box, each wound counter-clockwise seen from outside. */
    public static void box(PoseStack.Pose pose, VertexConsumer consumer, double x0, double y0, double z0, double x1, double y1, double z1, int argb) {
        // Min and max first, so the corners may come in either order. GROW then pushes every face
        // outward, e.g. 0..1 becomes -0.002..1.002.
        float ax = (float) (Math.min(x0, x1) - GROW), ay = (float) (Math.min(y0, y1) - GROW), az = (float) (Math.min(z0, z1) - GROW);
        float bx = (float) (Math.max(x0, x1) + GROW), by = (float) (Math.max(y0, y1) + GROW), bz = (float) (Math.max(z0, z1) + GROW);
        // The faces are min y, max y, min z, max z, min x and max x. The corner order in each call
        // sets its winding.
        quad(pose, consumer, argb, ax, ay, az, bx, ay, az, bx, ay, bz, ax, ay, bz);
        quad(pose, consumer, argb, ax, by, az, ax, by, bz, bx, by, bz, bx, by, az);
        quad(pose, consumer, argb, ax, ay, az, ax, by, az, bx, by, az, bx, ay, az);
        quad(pose, consumer, argb, ax, ay, bz, bx, ay, bz, bx, by, bz, ax, by, bz);
        quad(pose, consumer, argb, ax, ay, az, ax, ay, bz, ax, by, bz, ax, by, az);
        quad(pose, consumer, argb, bx, ay, az, bx, by, az, bx, by, bz, bx, ay, bz);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, int argb, float... corners) {
        // Reads exactly four corners of three floats each.
        for (int i = 0; i < 12; i += 3) consumer.addVertex(pose.pose(), corners[i], corners[i + 1], corners[i + 2]).setColor(argb);
    }
    private BlockFaces() {}
}
