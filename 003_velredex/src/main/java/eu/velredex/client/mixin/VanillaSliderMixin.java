/*
 * Replaces how a slider widget is drawn with the mod's pixel-styled look. When the classic theme
 * and both fancy flags are on, the head injection draws the whole slider itself and cancels the
 * original render method. Otherwise that method runs, and the redirect replaces each sprite it
 * would draw with a flat box. If fancy sliders are off, the redirect passes the draw through
 * unchanged.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_11876;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_357.class)
public class VanillaSliderMixin {
    /**
     * Shadowed value field that the classic path uses to place the knob: 0 puts the knob at the
     * left end of the track and 1 at the right end.
     */
    @Shadow protected double field_22753;

    @Inject(method = "method_48579", at = @At("HEAD"), cancellable = true)
    private void classic(class_332 graphics, int mouseX, int mouseY, float tick, CallbackInfo ci) {
        // If any of these checks fails, the method returns without cancelling, so the original
        // render runs and the sprite redirect below takes over.
        if (!UiTheme.classic() || !MenuEffects.fancy() || !MenuEffects.fancy("sliders")) return;
        class_357 slider = (class_357) (Object) this;
        int x = slider.method_46426();
        int y = slider.method_46427();
        int w = slider.method_25368();
        int h = slider.method_25364();
        boolean d = UiTheme.dark();
        UiTheme.bevel(graphics, x, y, w, h, d ? 0xff494949 : 0xffd3d3d3, 0xfff4f4f4,
                0xff888888, 0xff111111);
        PixelStyle.box(graphics, x + 4, y + h - 7, w - 8, 6, d ? 0xff202122 : 0xff929395, 0xff111111);
        // The knob is 8 wide and the track starts 4 in, so w - 16 leaves room at both ends. For
        // example, w = 200 and a value of 0.5 give knobX = x + 4 + 92 = x + 96.
        int knobX = x + 4 + (int) (field_22753 * (w - 16));
        // Fills the track from its inner left edge to the knob's middle (knobX + 4).
        graphics.method_25294(x + 5, y + h - 6, knobX + 4, y + h - 2, PixelStyle.PURPLE);
        UiTheme.sliderHandle(graphics, knobX, y + h - 8, 8, 7, slider.method_49606());
        class_327 font = class_310.method_1551().field_1772;
        String text = TextCache.trim(font, slider.method_25369().getString(), w - 4);
        // The label is trimmed to w - 4, then centred by its measured width; field_22763 and the
        // dark flag pick one of four colours.
        PixelStyle.text(graphics, text, x + (w - TextCache.width(font, text)) / 2,
                y + 2, slider.field_22763 ? (d ? PixelStyle.WHITE : 0xff292a2c) : (d ? PixelStyle.MUTED : 0xff626365));
        if (slider.method_49606()) graphics.method_74037(class_11876.field_62457);
        // Cancelling skips the original render, so the sprite redirect never fires on this path.
        ci.cancel();
    }

    @Redirect(method = "method_48579", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_52707(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIII)V"))
    private void sprite(class_332 graphics, RenderPipeline pipeline,
                        class_2960 sprite, int x, int y, int w, int h, int color) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("sliders")) {
            graphics.method_52707(pipeline, sprite, x, y, w, h, color);
            return;
        }

        // A sprite whose path contains "handle" becomes the purple knob and any other sprite
        // becomes the surface-coloured track; the border is gold while method_49606 is true.
        boolean knob = sprite.method_12832().contains("handle");
        class_357 slider = (class_357) (Object) this;
        PixelStyle.box(graphics, x, y, w, h, knob ? PixelStyle.PURPLE : PixelStyle.SURFACE,
                slider.method_49606() ? PixelStyle.GOLD : PixelStyle.LINE);
    }
}
