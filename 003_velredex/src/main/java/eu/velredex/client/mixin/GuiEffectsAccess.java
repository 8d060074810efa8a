/*
 * Exposes class_329's method_1765 as pixo$effects, so client code can call it with a class_332 and
 * a class_9779.
 */
package eu.velredex.client.mixin;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_329.class)
public interface GuiEffectsAccess {
    @Invoker("method_1765")
    void pixo$effects(class_332 graphics, class_9779 tick);
}
