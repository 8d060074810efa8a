// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** Makes particles; the stand-in neither keeps nor moves them. */
public class ParticleEngine {
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = new Particle(x, y, z, xd, yd, zd);
        return particle;
    }
}
