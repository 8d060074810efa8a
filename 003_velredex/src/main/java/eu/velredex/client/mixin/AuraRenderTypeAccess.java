/*
 * Exposes class_1921's method_75940 as a static pixo$create(name, setup) factory. The
 * AssertionError body stands in until the invoker is applied.
 */
package eu.velredex.client.mixin;

import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1921.class)
public interface AuraRenderTypeAccess {
    @Invoker("method_75940")
    static class_1921 pixo$create(String name, class_12247 setup) { throw new AssertionError(); }
}
