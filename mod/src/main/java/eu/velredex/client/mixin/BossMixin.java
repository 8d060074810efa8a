/*
 * Hides the vanilla boss bar overlay whenever the bossbar feature is on, by cancelling its
 * render-state extraction at the start.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
public class BossMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void render(GuiGraphicsExtractor g, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method, so no bar is drawn while the feature is on;
        // the overlay's event map is not touched here.
        if (PixoClient.on("bossbar")) ci.cancel();
    }
}
