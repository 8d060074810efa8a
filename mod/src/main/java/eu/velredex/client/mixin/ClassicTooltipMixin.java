/*
 * Replaces the vanilla tooltip background with the PixelIconButton frame when fancy tooltips are
 * on.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelIconButton;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TooltipRenderUtil.class)
public class ClassicTooltipMixin {
    @Inject(method = "extractTooltipBackground", at = @At("HEAD"), cancellable = true)
    private static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, Identifier style, CallbackInfo ci) {
        if (!MenuEffects.fancy("tooltips")) return;
        // The frame is 4 pixels wider on each side than the given box, so a w by h tooltip gets a
        // frame of w + 8 by h + 8.
        PixelIconButton.tooltipFrame(g, x - 4, y - 4, w + 8, h + 8);
        // Cancelling skips the vanilla background so only the custom frame is drawn.
        ci.cancel();
    }
}
