/*
 * When the classic theme is on, paints over Sodium's flat buttons after Sodium has drawn them,
 * using the theme's button frame and a redrawn label. Hidden buttons and buttons that draw neither
 * background nor frame are left as Sodium drew them.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.caffeinemc.mods.sodium.client.gui.widgets.FlatButtonWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FlatButtonWidget.class, remap = false)
public abstract class SodiumClassicButtonMixin {
    @Shadow private boolean visible, enabled, selected;
    @Shadow @Final private boolean drawBackground, drawFrame, leftAlign;
    @Shadow @Final private Component label;

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void classic(GuiGraphicsExtractor g, int mx, int my, float delta, CallbackInfo ci) {
        // Because && binds tighter than ||, the last check reads "neither background nor frame",
        // so either one is enough for the button to be restyled.
        if (!UiTheme.classic() || !visible || !drawBackground && !drawFrame) return;
        FlatButtonWidget button = (FlatButtonWidget) (Object) this;
        UiTheme.button(g, button.getX(), button.getY(), button.getWidth(), button.getHeight(), selected, button.isHovered(), enabled);
        // With a null label only the themed frame is drawn.
        if (label == null) return;
        Font font = Minecraft.getInstance().font;
        // The label is trimmed to the button width minus 10, leaving 5 pixels on each side.
        String text = TextCache.trim(font, label.getString(), button.getWidth() - 10);
        // Left-aligned labels start 5 pixels in; all others are centred by the width of the
        // trimmed text.
        int x = leftAlign ? button.getX() + 5 : button.getCenterX() - font.width(text) / 2;
        // Hovered buttons get the same text colour as selected ones.
        PixelStyle.text(g, text, x, button.getCenterY() - font.lineHeight / 2 - 1, UiTheme.buttonText(selected || button.isHovered(), enabled));
    }
}
