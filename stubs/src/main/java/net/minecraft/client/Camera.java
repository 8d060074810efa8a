// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** The view: it stands at the eyes of the entity it follows and looks where that entity looks. */
public class Camera {
    private Entity entity;
    private float eyeHeight, eyeHeightOld;
    private float xRot, yRot;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();

    /** Places the camera at the entity's eyes for this frame. */
    public void setup(Entity entity, float partialTick) {
        if (this.entity != entity) { this.entity = entity; if (entity != null) eyeHeight = eyeHeightOld = entity.getEyeHeight(entity.getPose()); }
        if (entity == null) return;
        xRot = entity.getXRot(); yRot = entity.getYRot();
        position = new Vec3(entity.getX(), entity.getY() + eyeHeightOld + (eyeHeight - eyeHeightOld) * partialTick, entity.getZ());
    }

    public void tick() {
        if (entity == null) return;
        eyeHeightOld = eyeHeight;
        eyeHeight = entity.getEyeHeight(entity.getPose());
    }

    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z)); }
    public EnvironmentAttributeProbe attributeProbe() { return attributeProbe; }
    /** No fluids are simulated, so the camera is never inside one. */
    public FogType getFluidInCamera() { return FogType.NONE; }
}
