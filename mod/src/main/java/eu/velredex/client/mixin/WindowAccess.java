/*
 * Exposes the window's own setMode so other code can reapply the display mode.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Window.class)
public interface WindowAccess {
    @Invoker("setMode")
    void pixo$refreshMode();
}
