/*
 * Recolours Sodium's widget drawing to the client palette by rewriting colour arguments at the
 * head of AbstractWidget's draw helpers. CenteredFlatWidget rows are handled apart from the rest.
 * In classic mode their rectangles become themed buttons, and textColor picks their label colour
 * from the accent flag that the most recent classicRows call left.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import net.caffeinemc.mods.sodium.client.gui.widgets.AbstractWidget;
import net.caffeinemc.mods.sodium.client.gui.widgets.CenteredFlatWidget;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractWidget.class, remap = false)
public class SodiumStyleMixin {
    /** Whether the last classic row drawn was selected or hovered; picks its label colour. */
    @Unique private boolean pixo$rowAccent;

    @Inject(method = "drawRect", at = @At("HEAD"), cancellable = true)
    private void classicRows(class_332 g, int x, int y, int right,
                             int bottom, int color, CallbackInfo ci) {
        if (!UiTheme.classic()
                || !((Object) this instanceof CenteredFlatWidget widget)) return;
        if (right - x <= 3) { ci.cancel(); return; } // too narrow for a frame
        pixo$rowAccent = color == 0x90000000 || widget.isHovered(); // selected or hovered rows
        // Insets the frame by 2 pixels on each side and 1 on the top and bottom. For example, a
        // row from x=0 to right=100 becomes a 96-wide button at x=2.
        UiTheme.button(g, x + 2, y + 1, right - x - 4, bottom - y - 2,
                color == 0x90000000, widget.isHovered(), true);
        // Cancelling skips Sodium's own fill, so the themed button is the only thing drawn for the
        // row.
        ci.cancel();
    }

    @ModifyVariable(method = {"drawRect", "drawBorder"}, at = @At("HEAD"),
            argsOnly = true, ordinal = 4)
    private int surface(int color) {
        // Ordinal 4 picks the fifth int parameter, which is color in drawRect. Row widgets keep
        // their colour here in every mode, and classicRows replaces them only in classic mode.
        if ((Object) this instanceof CenteredFlatWidget) return color;
        if (UiTheme.classic() && (color == 0xFFFBAA00 || color == 0xFFFDE00A)) return PixelStyle.GOLD;
        return switch (color) {
            case 0x8000FFEE, 0xFF94E4D3, 0xFFCCFDEE -> PixelStyle.GOLD;
            case 0x90000000, 0x40000000, 0x60000000 -> PixelStyle.SURFACE;
            case 0xB0000000, 0xE0000000, 0xEA000000 -> PixelStyle.PANEL;
            case 0xFF7A9E9E -> PixelStyle.PURPLE;
            default -> color;
        };
    }

    @ModifyVariable(method = {"drawString(Lnet/minecraft/class_332;Ljava/lang/String;III)V",
                    "drawString(Lnet/minecraft/class_332;Lnet/minecraft/class_2561;III)V", "drawCenteredString"},
            at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private int textColor(int color) {
        if ((Object) this instanceof CenteredFlatWidget)
            return pixo$rowAccent ? 0xFFFEFEFE : PixelStyle.WHITE;
        if (color == 0xFFFBAA00 || color == 0xFFFDE00A) return PixelStyle.GOLD;
        // Masking drops the alpha byte, so 0xFFFFFF and 0x80FFFFFF both become WHITE. The gold
        // checks above compare the full value.
        return switch (color & 0xFFFFFF) {
            case 0xFFFFFF, 0xE0E0E0 -> PixelStyle.WHITE;
            case 0xAAAAAA, 0x909090, 0x808080 -> PixelStyle.MUTED;
            default -> color;
        };
    }
}
