/*
 * Exposes the private tooltip holder of any widget through an accessor.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.WidgetTooltipHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractWidget.class)
public interface WidgetTooltipAccess {
    @Accessor("tooltip")
    WidgetTooltipHolder pixo$tooltip();
}
