/*
 * Geometry drawn into a vertex consumer; vertex() writes one vertex, transforming its position and
 * normal by the pose.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface CosmeticMesh {
    void renderMesh(PoseStack matrices, VertexConsumer consumer, int light, int overlay, int color);
    static void vertex(PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, float u, float v, float nx, float ny, float nz, int light, int overlay, int color) { out.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz); }
}
