/*
 * Thins and rescales particles from ParticleEngine.createParticle. At the head a particle is
 * dropped by returning null, and at the return a particle that survives is scaled by the
 * configured size.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.performance.Performance;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public class ParticleMixin {
	@Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
	private void density(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz, CallbackInfoReturnable<Particle> callback) {
		// Performance.allowParticle is checked first and can veto a particle by position, whether
		// or not the particles module is on.
		if (!Performance.allowParticle(x, y, z)) { callback.setReturnValue(null); return; }
		// Density works as a percentage, because Math.random()*100 lies in [0,100). With density
		// 30, a particle survives only when the roll is below 30, about 30% of the time. Density
		// 100 or more keeps all particles, and 0 or less drops all.
		if (PixoClient.on("particles") && Math.random() * 100 >= PixoClient.number("particles", "density")) callback.setReturnValue(null);
	}

	@Inject(method = "createParticle", at = @At("RETURN"))
	private void size(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz, CallbackInfoReturnable<Particle> callback) {
		// The null check covers particles dropped at the head or not created by vanilla; the size
		// setting is cast to float and passed to scale.
		if (PixoClient.on("particles") && callback.getReturnValue() != null) callback.getReturnValue().scale((float) PixoClient.number("particles", "size"));
	}
}
