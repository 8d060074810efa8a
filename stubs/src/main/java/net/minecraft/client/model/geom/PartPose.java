// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model.geom;

/** Where a part sits in its parent (sixteenths) and how it is turned (radians). */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
