// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.particle;

/** A particle: where it is, how it moves, its size, and whether it collides with blocks. */
public class Particle {
    protected double x, y, z, xd, yd, zd;
    protected boolean hasPhysics = true, onGround;
    protected float quadSize = 0.1F;

    public Particle(double x, double y, double z, double xd, double yd, double zd) { this.x = x; this.y = y; this.z = z; this.xd = xd; this.yd = yd; this.zd = zd; }
    /** Scales the particle's size by the factor. */
    public Particle scale(float factor) { quadSize *= factor; return this; }

    /** Moves by the offset; with physics it would stop on blocks, and the stand-in's level has none. */
    public void move(double dx, double dy, double dz) {
        // Never set true here; Minecraft sets it from block collisions.
        if (hasPhysics) onGround = false;
        x += dx; y += dy; z += dz;
    }
    @Override public String toString() { return getClass().getSimpleName() + "[" + x + ", " + y + ", " + z + ", size " + quadSize + "]"; }
}
