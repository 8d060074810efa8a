// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    public interface DoubleLineConsumer { void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ); }
    private Shapes() {}
}
