// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.phys;

public class Vec2 {
    public final float x, y;
    public Vec2(float x, float y) { this.x = x; this.y = y; }
}
