// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** A particle kind that needs nothing beyond its name. */
public record SimpleParticleType(Identifier id) implements ParticleOptions {}
