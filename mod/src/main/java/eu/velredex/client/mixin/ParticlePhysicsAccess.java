/*
 * Accessor interface that reads Particle's protected hasPhysics flag, so other code can check
 * whether a particle has physics enabled.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@code Particle}'s {@code hasPhysics} field. */
@Mixin(Particle.class)
public interface ParticlePhysicsAccess {

    @Accessor("hasPhysics")
    boolean pixo$physics();
}
