/*
 * Adjusts the frame-rate cap after vanilla computes it. With no world loaded and a screen open, a
 * cap of exactly 60 becomes the configured menu rate. While the window is inactive, the cap is
 * then lowered to the unfocused rate.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.FramerateLimitTracker;

import eu.velredex.client.performance.Performance;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FramerateLimitTracker.class)
public class PerformanceFpsMixin {
    @Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
    private void limit(CallbackInfoReturnable<Integer> info) {
        Minecraft minecraft = Minecraft.getInstance();
        int value = info.getReturnValue();
        // Only an exact 60 is replaced, so any other menu cap is kept. The menu rate may raise it
        // or lower it.
        if (Performance.menuFps > 0
                && minecraft.level == null
                && minecraft.gui.screen() != null
                && value == 60) value = Performance.menuFps;
        // Math.min means this setting can only lower the cap. A cap of 144 with 30 configured
        // becomes 30, while a cap of 20 stays 20.
        if (Performance.unfocusedFps > 0 && !minecraft.isWindowActive()) {
            value = Math.min(value, Performance.unfocusedFps);
        }
        info.setReturnValue(value);
    }
}
