// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** The view: it stands at the eyes of the entity it follows and looks where that entity looks. */
public class Camera {
    private Entity entity;
    private float eyeHeight, eyeHeightOld;
    private float xRot, yRot;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();

    /**
     * Places the camera for this frame at the entity's eyes, looking where it looks; detached (third person) it goes
     * back along its view, turned to face the entity when mirrored (front view).
     */
    public void setup(Level level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        if (this.entity != entity) { this.entity = entity; if (entity != null) eyeHeight = eyeHeightOld = entity.getEyeHeight(entity.getPose()); }
        if (entity == null) return;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        if (thirdPersonReverse) setRotation(yRot + 180F, -xRot);
        position = new Vec3(entity.getX(), entity.getY() + eyeHeightOld + (eyeHeight - eyeHeightOld) * partialTick, entity.getZ());
        if (detached) move(-getMaxZoom(4.0F));
    }

    protected void setRotation(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }

    /** How far back the camera may go; the stand-in level is air, so nothing stops it. */
    private float getMaxZoom(float distance) { return distance; }

    /** Moves the camera forward along its view (back for a negative distance). */
    private void move(float distance) {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        position = position.add(new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)).scale(distance));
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
