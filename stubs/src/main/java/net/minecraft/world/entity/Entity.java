// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Something placed in a level: position, rotation, box and a few flags. Nothing moves it but its setters. */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    private boolean onGround, removed, sprinting, shiftKeyDown, invisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    public int tickCount;
    public boolean horizontalCollision;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    /** Moves the entity; the position at the start of the tick stays in xOld, yOld, zOld. */
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /** Where the entity looks at a point of the frame; rotation is not eased between ticks here. */
    public float getViewYRot(float partialTick) { return yRot; }
    public float getViewXRot(float partialTick) { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90F, Math.min(90F, xRot)); }
    /** Turns by mouse movement, 0.15 degrees a unit, pitch kept within straight up and down. */
    public void turn(double yaw, double pitch) { setYRot(yRot + (float) (yaw * 0.15)); setXRot(xRot + (float) (pitch * 0.15)); }
    /**
     * onGround, shiftKeyDown, invisible and customName have no setter in this stub, so they stay
     * false or null; Minecraft updates them.
     */
    public boolean onGround() { return onGround; }
    /**
     * pose has no setter either, so it stays STANDING and the crouching sizes below never apply,
     * unlike Minecraft.
     */
    public Pose getPose() { return pose; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSprinting() { return sprinting; }
    /** No vehicles and no water in the stand-in level. */
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }
    public boolean isInWater() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public float getBbWidth() { return type.width; }
    public float getBbHeight() { return pose == Pose.CROUCHING ? type.height * 5F / 6F : type.height; }
    public AABB getBoundingBox() { double w = getBbWidth() / 2.0; return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w); }
    /** The eye sits at nine tenths of the box height. */
    public float getEyeHeight(Pose pose) { return (pose == Pose.CROUCHING ? type.height * 5F / 6F : type.height) * 0.9F; }
    public float getEyeHeight() { return getEyeHeight(pose); }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    /** The unit vector the entity looks along: yaw 0 faces +z, pitch 90 faces down. */
    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    /** The level has no blocks, so the look ray runs its whole length. */
    public HitResult pick(double range, float partialTick, boolean fluids) { return new HitResult(getEyePosition().add(getViewVector(partialTick).scale(range))); }
    public double distanceToSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
}
