// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType CRIT = new SimpleParticleType(Identifier.withDefaultNamespace("crit"));

    private ParticleTypes() {}
}
