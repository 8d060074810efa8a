/*
 * Lets other code call method_4479 directly, which also runs the borderless handling injected into
 * it.
 */
package eu.velredex.client.mixin;

import net.minecraft.class_1041;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1041.class)
public interface WindowAccess {
    @Invoker("method_4479")
    void pixo$refreshMode();
}
