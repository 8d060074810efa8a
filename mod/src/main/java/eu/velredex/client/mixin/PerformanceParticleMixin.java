/*
 * Replaces the read of Particle.hasPhysics in move with the value from
 * ParticlePhysicsAccess.pixo$physics(), forced to false while Performance.skipParticlePhysics is
 * set.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.Performance;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Particle.class)
public class PerformanceParticleMixin {
    @Redirect(method = "move",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/particle/Particle;hasPhysics:Z"))
    private boolean physics(Particle particle) {
        // The field itself is never written; only the value that move sees changes.
        return ((ParticlePhysicsAccess) particle).pixo$physics() && !Performance.skipParticlePhysics;
    }
}
