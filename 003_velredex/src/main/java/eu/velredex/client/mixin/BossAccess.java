/*
 * Lets other code read class_337's field_2060 map, keyed by UUID, and call its method_1799 to draw
 * one class_1259 at a chosen x and y.
 */
package eu.velredex.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1259;
import net.minecraft.class_332;
import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_337.class)
public interface BossAccess {
    @Accessor("field_2060")
    Map<UUID, class_345> pixo$events();

    @Invoker("method_1799")
    void pixo$drawBar(class_332 graphics, int x, int y, class_1259 event);
}
