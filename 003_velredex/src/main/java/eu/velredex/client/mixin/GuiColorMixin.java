package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiTheme;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_332.class)
public class GuiColorMixin {
    private static int faded(int color) {
        int alpha = Math.round((color >>> 24) * UiOpacity.value);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    @ModifyVariable(method = "method_70848", at = @At("HEAD"), argsOnly = true, ordinal = 4)
    private int rectangle(int color) {
        return faded(color);
    }

    @ModifyVariable(method = "method_70848", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Integer rectangleEnd(Integer color) {
        return color == null ? null : faded(color);
    }

    @ModifyVariable(method = "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private int text(int color) {
        if (lightSodium() && (color & 0x00FFFFFF) == 0x00FFFFFF) {
            color = PixelStyle.WHITE;
        }
        return faded(color);
    }

    private static boolean lightSodium() {
        class_437 screen = class_310.method_1551().field_1755;
        return screen != null && screen.getClass().getName().toLowerCase(Locale.ROOT).contains("sodium") && !UiTheme.dark();
    }

    @ModifyVariable(method = "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private boolean pixo$sodiumShadow(boolean shadow) {
        return lightSodium() ? false : shadow;
    }

    @ModifyVariable(method = "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_5481 pixo$sodiumColors(class_5481 text) {
        if (!lightSodium()) return text;
        return sink -> text.accept((index, style, code) -> sink.accept(index,
                style.method_10973() != null && style.method_10973().method_27716() == 0x00FFFFFF
                        ? style.method_36139(PixelStyle.WHITE) : style, code));
    }

    @ModifyVariable(method = "method_70847", at = @At("HEAD"), argsOnly = true, ordinal = 4)
    private int sprite(int color) {
        return faded(color);
    }

    @ModifyVariable(method = "method_75784", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float widgetText(float alpha) {
        return alpha * UiOpacity.value;
    }
}
