package eu.velredex.client.mixin;

import eu.velredex.client.performance.Performance;

import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_703.class)
public class PerformanceParticleMixin {
    @Redirect(method = "method_3069",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_703;field_3862:Z"))
    private boolean physics(class_703 particle) {
        return ((ParticlePhysicsAccess) particle).pixo$physics() && !Performance.skipParticlePhysics;
    }
}
