/*
 * Captures the world around a cape into a reusable CapeWorld snapshot: the collision boxes of
 * blocks, the bounding boxes of nearby entities, and the water cells with their height and flow.
 * The snapshot covers a cube centred on a point. update rebuilds the snapshot only when the
 * owner's tick changes, the point moves by 0.25 or more on an axis, or the size changes. Otherwise
 * the previous snapshot is reused. The position, the box consumer and the snapshot live in fields
 * so that repeated calls allocate little.
 */
package eu.velredex.client.cosmetics;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class NearbyCapeWorld {
    final CapeWorld snapshot = new CapeWorld();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /**
     * Created once so that forAllBoxes can feed every block collision box straight into the
     * snapshot.
     */
    private final Shapes.DoubleLineConsumer addBox = snapshot::box;
    /**
     * With all the last values at zero, a first call rebuilds unless tickCount happens to equal
     * Integer.MIN_VALUE.
     */
    private int tick = Integer.MIN_VALUE;
    private double lastX, lastY, lastZ, lastSize;

    void update(Entity owner, double x, double y, double z, double size) {
        if (tick == owner.tickCount && Math.abs(x - lastX) < 0.25 && Math.abs(y - lastY) < 0.25
                && Math.abs(z - lastZ) < 0.25 && size == lastSize) return;
        tick = owner.tickCount;
        lastX = x; lastY = y; lastZ = z; lastSize = size;
        // A size of 1 gives a reach of 1.7, so the cube spans 3.4 blocks on each axis.
        double reach = 1.4 * size + 0.3;
        AABB bounds = new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
        // Cell bounds come from floor and are inclusive, hence the +1 in the dimensions. For
        // example, x=10.2 with reach 1.7 gives minX=floor(8.5)=8 and maxX=floor(11.9)=11, which is
        // 4 cells.
        int minX = (int) Math.floor(bounds.minX), minY = (int) Math.floor(bounds.minY), minZ = (int) Math.floor(bounds.minZ);
        int maxX = (int) Math.floor(bounds.maxX), maxY = (int) Math.floor(bounds.maxY), maxZ = (int) Math.floor(bounds.maxZ);
        // Resetting first discards the previous contents before any boxes or water are added.
        snapshot.reset(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        Level level = owner.level();
        for (VoxelShape shape : level.getBlockCollisions(owner, bounds)) shape.forAllBoxes(addBox);
        // The owner is excluded and spectators are skipped. An entity is included if it is living
        // or can be collided with by the owner.
        for (Entity entity : level.getEntities(owner, bounds, e -> !e.isSpectator() && (e instanceof LivingEntity || e.canBeCollidedWith(owner)))) {
            AABB b = entity.getBoundingBox();
            snapshot.box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
        for (int gx = minX; gx <= maxX; gx++) for (int gz = minZ; gz <= maxZ; gz++) {
            // Loading is checked once per column at minY. A column in an unloaded chunk is skipped
            // for every height.
            pos.set(gx, minY, gz); if (!level.hasChunkAt(pos)) continue;
            for (int gy = minY; gy <= maxY; gy++) {
                pos.set(gx, gy, gz);
                FluidState water = level.getFluidState(pos);
                if (water.is(FluidTags.WATER)) {
                    Vec3 flow = water.getFlow(level, pos);
                    // Only water is recorded. Its flow vector is scaled by 0.7 before storage.
                    snapshot.water(gx, gy, gz, water.getHeight(level, pos), (float) flow.x * .7f, (float) flow.y * .7f, (float) flow.z * .7f);
                }
            }
        }
    }
}
