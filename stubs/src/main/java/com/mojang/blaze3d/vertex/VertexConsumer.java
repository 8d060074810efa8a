// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Receives vertices; nothing is drawn here, so each call only hands the consumer back. */
public interface VertexConsumer {
    /**
     * This drops the position and returns this; in Minecraft addVertex is abstract, and each
     * consumer records the vertex.
     */
    default VertexConsumer addVertex(float x, float y, float z) { return this; }
    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) { Vector3f p = pose.transformPosition(x, y, z, new Vector3f()); return addVertex(p.x, p.y, p.z); }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) { Vector2f p = pose.transformPosition(x, y, new Vector2f()); return addVertex(p.x, p.y, 0); }
    default VertexConsumer setColor(int argb) { return this; }
    default VertexConsumer setUv(float u, float v) { return this; }
    default VertexConsumer setOverlay(int overlay) { return this; }
    default VertexConsumer setLight(int light) { return this; }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    default VertexConsumer setLineWidth(float width) { return this; }
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) { addVertex(x, y, z); }
}
