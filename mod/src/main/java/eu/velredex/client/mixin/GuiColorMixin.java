/*
 * Rewrites colour and shadow arguments at the start of GuiGraphicsExtractor's rectangle, text,
 * blit and text-parameter methods, so all such drawing fades with UiOpacity.value. When the open
 * screen's class name contains "sodium" and the theme is light, text also loses its shadow. Pure
 * white, in the colour argument and in styled runs, is then swapped for PixelStyle.WHITE.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiTheme;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiGraphicsExtractor.class)
public class GuiColorMixin {
    /**
     * Scales only the top alpha byte. At opacity 0.5, 0x80112233 has alpha 128 become 64, giving
     * 0x40112233. The unsigned shift keeps alpha between 0 and 255 for negative ints.
     */
    private static int faded(int color) {
        int alpha = Math.round((color >>> 24) * UiOpacity.value);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    @ModifyVariable(method = "submitColoredRectangle", at = @At("HEAD"), argsOnly = true, ordinal = 4)
    private int rectangle(int color) {
        return faded(color);
    }

    @ModifyVariable(method = "submitColoredRectangle", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Integer rectangleEnd(Integer color) {
        // The boxed argument may be null, which passes through unchanged.
        return color == null ? null : faded(color);
    }

    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private int text(int color) {
        // Only RGB is tested, so white at any alpha is replaced, taking PixelStyle.WHITE's alpha
        // before fading.
        if (lightSodium() && (color & 0x00FFFFFF) == 0x00FFFFFF) {
            color = PixelStyle.WHITE;
        }
        return faded(color);
    }

    private static boolean lightSodium() {
        Screen screen = Minecraft.getInstance().screen;
        // Case-insensitive substring test on the screen's full class name, evaluated afresh on
        // each call.
        return screen != null && screen.getClass().getName().toLowerCase(Locale.ROOT).contains("sodium") && !UiTheme.dark();
    }

    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private boolean pixo$sodiumShadow(boolean shadow) {
        return lightSodium() ? false : shadow;
    }

    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private FormattedCharSequence pixo$sodiumColors(FormattedCharSequence text) {
        if (!lightSodium()) return text;
        // Wraps the sequence lazily, so each run's style is checked when the text is consumed.
        // Only colour value 0x00FFFFFF is replaced; other runs keep their style.
        return sink -> text.accept((index, style, code) -> sink.accept(index,
                style.getColor() != null && style.getColor().getValue() == 0x00FFFFFF
                        ? style.withColor(PixelStyle.WHITE) : style, code));
    }

    @ModifyVariable(method = "submitBlit", at = @At("HEAD"), argsOnly = true, ordinal = 4)
    private int sprite(int color) {
        return faded(color);
    }

    @ModifyVariable(method = "createDefaultTextParameters", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float widgetText(float alpha) {
        // Alpha here is already a float fraction, so it is multiplied directly rather than going
        // through faded.
        return alpha * UiOpacity.value;
    }
}
