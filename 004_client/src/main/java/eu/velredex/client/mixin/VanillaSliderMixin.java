/*
 * Redraws vanilla settings sliders as flat, square boxes while vanilla still owns the value and
 * input. With the classic theme and the slider effect on, the head injection paints the whole
 * widget itself and cancels vanilla rendering. Otherwise, with the effect on, the redirect
 * replaces each sprite vanilla draws with a box. With the effect off, both paths fall through to
 * vanilla drawing.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.cursor.CursorTypes;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders vanilla settings sliders in Pixo's square visual language while keeping vanilla logic. */
@Mixin(AbstractSliderButton.class)
public class VanillaSliderMixin {
    /**
     * Slider position used for the handle; vanilla keeps it between 0 and 1.
     */
    @Shadow protected double value;

    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void classic(GuiGraphicsExtractor g, int mx, int my, float tick, CallbackInfo ci) {
        // The classic theme, fancy menus and the slider effect must all be on; otherwise vanilla
        // rendering proceeds, including the sprite redirect below.
        if (!UiTheme.classic() || !MenuEffects.fancy() || !MenuEffects.fancy("sliders")) return;
        AbstractSliderButton slider = (AbstractSliderButton) (Object) this;
        int x = slider.getX();
        int y = slider.getY();
        int w = slider.getWidth();
        int h = slider.getHeight();
        boolean dark = UiTheme.dark();
        int face = dark ? 0xFF494949 : 0xFFD3D3D3;
        // Only the face colour follows the dark theme; the three edge colours stay fixed across
        // themes.
        UiTheme.bevel(g, x, y, w, h, face, 0xFFF4F4F4, 0xFF888888, 0xFF111111);
        // The rail sits 4 pixels in from each side along the bottom, 6 tall, so it ends 1 pixel
        // above the widget's bottom edge.
        PixelStyle.box(g, x + 4, y + h - 7, w - 8, 6,
                dark ? 0xFF202122 : 0xFF929395, 0xFF111111);
        // Travel is w - 16 so the 8-wide handle stays inside the rail: for w = 150, value 0 gives
        // x + 4, 0.5 gives x + 71, and 1 gives x + 138, whose right edge x + 146 meets the rail's
        // inner end.
        int handleX = x + 4 + (int) (value * (w - 16));
        // The purple fill runs from inside the rail border to the handle's centre and covers the
        // rail's 4 inner rows.
        g.fill(x + 5, y + h - 6, handleX + 4, y + h - 2, PixelStyle.PURPLE);
        UiTheme.sliderHandle(g, handleX, y + h - 8, 8, 7, slider.isHovered());
        Font font = Minecraft.getInstance().font;
        // The label is trimmed to leave 2 pixels on each side, then centred by its trimmed width.
        String message = TextCache.trim(font, slider.getMessage().getString(), w - 4);
        // Active sliders get white or dark grey by theme, inactive ones the muted colour or a mid
        // grey.
        PixelStyle.text(g, message, x + (w - TextCache.width(font, message)) / 2, y + 2,
                slider.active ? dark ? PixelStyle.WHITE : 0xFF292A2C : dark ? PixelStyle.MUTED : 0xFF626365);
        if (slider.isHovered()) g.requestCursor(CursorTypes.RESIZE_EW);
        // Cancelling skips vanilla drawing entirely, so the sprite redirect below never runs on
        // this path.
        ci.cancel();
    }

    /** Replaces vanilla's slider sprites with flat boxes: a purple handle on a surface-coloured rail. */
    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIIII)V"))
    private void sprite(GuiGraphicsExtractor g, RenderPipeline pipeline, Identifier sprite,
            int x, int y, int w, int h, int color) {
        // Reached only when the classic path did not cancel; with the effect off, the vanilla
        // sprite is kept.
        if (!MenuEffects.fancy() || !MenuEffects.fancy("sliders")) {
            g.blitSprite(pipeline, sprite, x, y, w, h, color);
            return;
        }
        // Sprites are told apart only by whether their path contains "handle"; every other sprite
        // is drawn as rail surface, with a gold border while hovered.
        boolean handle = sprite.getPath().contains("handle");
        AbstractSliderButton slider = (AbstractSliderButton) (Object) this;
        PixelStyle.box(g, x, y, w, h, handle ? PixelStyle.PURPLE : PixelStyle.SURFACE,
                slider.isHovered() ? PixelStyle.GOLD : PixelStyle.LINE);
    }
}
