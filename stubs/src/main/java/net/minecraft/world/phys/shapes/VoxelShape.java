// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape made of boxes. */
public class VoxelShape {
    private final List<AABB> boxes;
    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) { for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
}
