// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;

/** One bone of a model: its pose (position in sixteenths, rotation in radians, scale), boxes and named children. */
public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private float[] initial = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = new LinkedHashMap<>(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Keeps the current pose as the one resetPose returns to. */
    public void setInitialPose() { initial = new float[]{x, y, z, xRot, yRot, zRot, xScale, yScale, zScale}; }

    public void resetPose() {
        x = initial[0]; y = initial[1]; z = initial[2]; xRot = initial[3]; yRot = initial[4]; zRot = initial[5];
        xScale = initial[6]; yScale = initial[7]; zScale = initial[8];
        visible = true;
        for (ModelPart child : children.values()) child.resetPose();
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16, y / 16, z / 16);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    /** Hands each visible box's corners to the consumer in this part's pose, then the children's. */
    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (Cube cube : cubes)
            for (int corner = 0; corner < 8; corner++)
                out.addVertex(last.pose(), (corner & 1) == 0 ? cube.minX / 16 : cube.maxX / 16,
                        (corner & 2) == 0 ? cube.minY / 16 : cube.maxY / 16, (corner & 4) == 0 ? cube.minZ / 16 : cube.maxZ / 16)
                        .setColor(color).setOverlay(overlay).setLight(light);
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /** A box in the part's own space, in sixteenths, with its texture offset and the faces it shows. */
    public record Cube(int u, int v, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, Set<Direction> faces) {
    }
}
