package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.FramerateLimitTracker;

import eu.velredex.client.performance.Performance;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Caps FPS in the main menu and while the window is unfocused. */
@Mixin(FramerateLimitTracker.class)
public class PerformanceFpsMixin {

    @Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
    private void limit(CallbackInfoReturnable<Integer> ci) {
        Minecraft mc = Minecraft.getInstance();
        // Starts from vanilla's limit because the injection runs at RETURN.
        int result = ci.getReturnValue();
        // Outside a world with a screen open, replace the 60 FPS menu cap.
        if (Performance.menuFps > 0 && mc.level == null && mc.screen != null && result == 60) {
            result = Performance.menuFps;
        }
        // Applied after the menu rule and can only lower it, e.g. a menu value of 120 with
        // unfocused 30 gives 30.
        if (Performance.unfocusedFps > 0 && !mc.isWindowActive()) {
            result = Math.min(result, Performance.unfocusedFps);
        }
        ci.setReturnValue(result);
    }
}
