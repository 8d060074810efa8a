/*
 * Recolours Sodium widgets to the PixelStyle palette by rewriting colour arguments at the start of
 * its draw helpers. CenteredFlatWidget instances are handled on their own path. Under the classic
 * theme their rectangles become theme buttons, and a per-widget flag set while drawing the
 * rectangle picks their text colour. Other widgets keep their shapes and only have listed colour
 * values swapped for palette ones.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import net.caffeinemc.mods.sodium.client.gui.widgets.AbstractWidget;
import net.caffeinemc.mods.sodium.client.gui.widgets.CenteredFlatWidget;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractWidget.class, remap = false)
public class SodiumStyleMixin {
    /**
     * Set in classicRows and read in textColor, so the text colour depends on a rectangle having
     * been drawn first. It keeps its last value whenever classicRows returns early.
     */
    @Unique private boolean pixo$rowAccent;

    @Inject(method = "drawRect", at = @At("HEAD"), cancellable = true)
    private void classicRows(GuiGraphicsExtractor g, int x, int y, int right, int bottom, int color, CallbackInfo ci) {
        if (!UiTheme.classic() || !(((Object) this) instanceof CenteredFlatWidget widget)) return;
        // Rectangles 3 or fewer pixels wide are skipped, since the 4-pixel inset below would leave
        // no positive width.
        if (right - x <= 3) { ci.cancel(); return; }
        // That one colour value marks the row as selected and is passed where the button's
        // selected state goes. Hover alone also sets the accent.
        pixo$rowAccent = color == 0x90000000 || widget.isHovered();
        // Inset by 2 pixels horizontally and 1 pixel vertically from the rectangle Sodium asked
        // for.
        UiTheme.button(g, x + 2, y + 1, right - x - 4, bottom - y - 2, color == 0x90000000, widget.isHovered(), true);
        ci.cancel();
    }

    /**
     * ordinal 4 selects the fifth int argument, the colour after x, y, right and bottom.
     */
    @ModifyVariable(method = {"drawRect", "drawBorder"}, at = @At("HEAD"), argsOnly = true, ordinal = 4)
    private int surface(int color) {
        // Centred flat widgets keep their colours here, since classicRows draws them itself under
        // the classic theme.
        if (((Object) this) instanceof CenteredFlatWidget) return color;
        // Under the classic theme two more values become gold; the switch below applies in every
        // theme.
        if (UiTheme.classic() && (color == 0xfffbaa00 || color == 0xfffde00a)) return PixelStyle.GOLD;
        return switch (color) {
            case -2147418130, -7019309, -3342866 -> PixelStyle.GOLD;
            case 0x90000000, 0x40000000, 0x60000000 -> PixelStyle.SURFACE;
            case -536870912, -1342177280, -369098752 -> PixelStyle.PANEL;
            case -8741218 -> PixelStyle.PURPLE;
            default -> color;
        };
    }

    /**
     * ordinal 2 selects the third int argument, the colour after x and y.
     */
    @ModifyVariable(method = {"drawString(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Ljava/lang/String;III)V", "drawString(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/network/chat/Component;III)V", "drawCenteredString"}, at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private int textColor(int color) {
        // Centred flat rows use the accent flag from their last rectangle: accented rows get a
        // fixed colour and the rest get PixelStyle.WHITE.
        if (((Object) this) instanceof CenteredFlatWidget) return pixo$rowAccent ? 0xfffefefe : PixelStyle.WHITE;
        if (color == 0xfffbaa00 || color == 0xfffde00a) return PixelStyle.GOLD;
        // Only the RGB bits are compared, so these values match at any alpha. A match is replaced
        // by the palette colour outright.
        int rgb = color & 0xffffff; return rgb == 0xffffff || rgb == 0xe0e0e0 ? PixelStyle.WHITE : rgb == 0xaaaaaa || rgb == 0x909090 || rgb == 0x808080 ? PixelStyle.MUTED : color;
    }
}
