/*
 * Accessor mixin that exposes the boolean field field_3862 of class_703 as pixo$physics().
 */
package eu.velredex.client.mixin;

import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_703.class)
public interface ParticlePhysicsAccess {
	@Accessor("field_3862")
	boolean pixo$physics();
}
