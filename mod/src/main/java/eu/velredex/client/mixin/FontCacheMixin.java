/*
 * Runs at the end of FontManager's apply and updateOptions. Each time, it notifies CustomFont and
 * then clears TextCache and AnimatedCapes state, in that order.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.ui.CustomFont;
import eu.velredex.client.ui.TextCache;

import net.minecraft.client.gui.font.FontManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FontManager.class)
public class FontCacheMixin {
    @Inject(method = {"apply", "updateOptions"}, at = @At("TAIL"))
    private void invalidate(CallbackInfo callback) {
        CustomFont.loaded();
        TextCache.clear();
        AnimatedCapes.invalidate();
    }
}
