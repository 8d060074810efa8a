/*
 * Inside GuiTextRenderState.ensurePrepared, the Font.prepareText call is swapped for
 * TextCache.prepare, which receives the same font, text, position, color and flags.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.ui.TextCache;

import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GuiTextRenderState.class)
public class CachedTextMixin {
    /** Routes text preparation through the text cache. */
    @WrapOperation(method = "ensurePrepared",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Font;prepareText(Lnet/minecraft/util/FormattedCharSequence;FFIZZI)Lnet/minecraft/client/gui/Font$PreparedText;"))
    private Font.PreparedText prepare(Font font, FormattedCharSequence text, float x, float y, int color,
                                          boolean shadow, boolean transparent, int background,
                                          Operation<Font.PreparedText> original) {
        // original is never called, so TextCache.prepare alone must return a usable PreparedText
        // for each call. Any vanilla preparation happens only if TextCache performs it.
        return TextCache.prepare(font, text, x, y, color, shadow, transparent, background);
    }
}
