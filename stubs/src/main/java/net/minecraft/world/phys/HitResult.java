// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.phys;

public class HitResult {
    protected final Vec3 location;
    public HitResult(Vec3 location) { this.location = location; }
    public Vec3 getLocation() { return location; }
}
