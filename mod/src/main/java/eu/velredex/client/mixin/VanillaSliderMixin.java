/*
 * Restyles vanilla sliders when fancy menu effects and the sliders option are both on. Under the
 * classic theme, the HEAD hook draws the whole slider itself and cancels the vanilla render.
 * Otherwise the vanilla render still runs, but each sprite it blits is swapped for a flat box
 * through the redirect. If either effect setting is off, both paths leave vanilla drawing
 * unchanged.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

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

@Mixin(AbstractSliderButton.class)
public class VanillaSliderMixin {
    /**
     * The vanilla slider position, read only to place the fill and the handle.
     */
    @Shadow protected double value;

    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void classic(GuiGraphicsExtractor g, int mx, int my, float tick, CallbackInfo ci) {
        // All three checks must pass, or the vanilla render runs and its sprites go through the
        // redirect below.
        if (!UiTheme.classic() || !MenuEffects.fancy() || !MenuEffects.fancy("sliders")) return;
        AbstractSliderButton b = (AbstractSliderButton) (Object) this;
        int x = b.getX(), y = b.getY(), w = b.getWidth(), h = b.getHeight();
        boolean dark = UiTheme.dark();
        int surface = dark ? 0xFF494949 : 0xFFD3D3D3;
        UiTheme.bevel(g, x, y, w, h, surface, 0xFFF4F4F4, 0xFF888888, 0xFF111111);
        int track = dark ? 0xFF202122 : 0xFF929395;
        PixelStyle.box(g, x + 4, y + h - 7, w - 8, 6, track, 0xFF111111);
        // This is the handle's left edge, and w - 16 keeps the 8-wide handle inside the track.
        // With w = 150, value 0 gives x + 4 and value 1 gives x + 138, so the handle ends at x +
        // 146, which is the track's right edge.
        int fill = x + 4 + (int) (this.value * (double) (w - 16));
        // The purple fill runs from just inside the track to the handle's centre (fill + 4).
        g.fill(x + 5, y + h - 6, fill + 4, y + h - 2, PixelStyle.PURPLE);
        UiTheme.sliderHandle(g, fill, y + h - 8, 8, 7, b.isHovered());
        Font font = Minecraft.getInstance().font;
        // The label is trimmed to w - 4 before centring, so it can't run past the bevel.
        String label = TextCache.trim(font, b.getMessage().getString(), w - 4);
        int textColor = b.active ? (dark ? PixelStyle.WHITE : 0xFF292A2C) : (dark ? PixelStyle.MUTED : 0xFF626365);
        PixelStyle.text(g, label, x + (w - TextCache.width(font, label)) / 2, y + 2, textColor);
        if (b.isHovered()) g.requestCursor(CursorTypes.RESIZE_EW);
        // Cancelling stops vanilla from drawing over the classic slider.
        ci.cancel();
    }

    /**
     * This redirect is hit by every blitSprite call in the vanilla render, which only runs when
     * the classic hook above did not cancel.
     */
    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;"
                    + "Lnet/minecraft/resources/Identifier;IIIII)V"))
    private void sprite(GuiGraphicsExtractor g, RenderPipeline pipeline, Identifier sprite,
                        int x, int y, int w, int h, int tint) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("sliders")) {
            g.blitSprite(pipeline, sprite, x, y, w, h, tint);
            return;
        }
        // A sprite counts as the handle when its path contains "handle". Every other sprite is
        // drawn as the surface box, with a gold border while the slider is hovered.
        boolean handle = sprite.getPath().contains("handle");
        AbstractSliderButton b = (AbstractSliderButton) (Object) this;
        PixelStyle.box(g, x, y, w, h, handle ? PixelStyle.PURPLE : PixelStyle.SURFACE,
                b.isHovered() ? PixelStyle.GOLD : PixelStyle.LINE);
    }
}
