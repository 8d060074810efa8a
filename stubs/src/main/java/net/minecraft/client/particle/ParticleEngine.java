// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;

/** Makes particles and keeps those of the current tick; the stand-in does not move them, so each lasts one tick. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = new Particle(x, y, z, xd, yd, zd);
        particles.add(particle);
        return particle;
    }
    public List<Particle> getParticles() { return List.copyOf(particles); }
    public void tick() { particles.clear(); }
}
