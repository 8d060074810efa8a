/*
 * Cancels class_337's method_1796 at its head whenever the bossbar module is on, so none of that
 * method's body runs. With the module off, the method runs unchanged.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_337.class)
public class BossMixin {
    /** Hides the vanilla boss bar while the bossbar module is enabled. */
    @Inject(method = "method_1796", at = @At("HEAD"), cancellable = true)
    private void render(class_332 graphics, CallbackInfo ci) {
        if (PixoClient.on("bossbar")) ci.cancel();
    }
}
