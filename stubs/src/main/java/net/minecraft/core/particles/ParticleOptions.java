// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core.particles;

/**
 * Declares no getType, unlike the interface in Minecraft.
 */
public interface ParticleOptions {
}
