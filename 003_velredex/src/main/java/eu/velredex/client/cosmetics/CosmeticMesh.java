package eu.velredex.client.cosmetics;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

public interface CosmeticMesh {
    void renderMesh(class_4587 matrices, class_4588 consumer, int light, int overlay, int color);
    static void vertex(class_4587.class_4665 pose, class_4588 out, float x, float y, float z, float u, float v, float nx, float ny, float nz, int light, int overlay, int color) { out.method_56824(pose, x, y, z).method_39415(color).method_22913(u, v).method_22922(overlay).method_60803(light).method_60831(pose, nx, ny, nz); }
}
