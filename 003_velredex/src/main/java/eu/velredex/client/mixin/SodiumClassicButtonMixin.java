/*
 * Paints over Sodium's FlatButtonWidget after its own render has run, so in classic mode the
 * themed frame and label sit on top of what the widget drew. The shadowed flags decide whether to
 * draw at all. The selected and hovered states pick the frame and text colours, and the label is
 * trimmed to fit inside the button.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.caffeinemc.mods.sodium.client.gui.widgets.FlatButtonWidget;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restyles Sodium's flat buttons in classic mode. */
@Mixin(value = FlatButtonWidget.class, remap = false)
public abstract class SodiumClassicButtonMixin {
    @Shadow private boolean visible;
    @Shadow private boolean enabled;
    @Shadow private boolean selected;
    @Shadow @Final private boolean drawBackground;
    @Shadow @Final private boolean drawFrame;
    @Shadow @Final private boolean leftAlign;
    @Shadow protected abstract class_2561 getRenderedLabel();

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void classic(class_332 g, int mx, int my, float delta, CallbackInfo ci) {
        // Hidden buttons, and buttons with neither a background nor a frame, are left exactly as
        // Sodium drew them.
        if (!UiTheme.classic() || !visible
                || !drawBackground && !drawFrame) return;
        FlatButtonWidget button = (FlatButtonWidget) (Object) this;
        UiTheme.button(g, button.getX(), button.getY(),
                button.getWidth(), button.getHeight(),
                selected, button.isHovered(), enabled);
        class_2561 label = getRenderedLabel();
        if (label == null) return;
        class_327 font = class_310.method_1551().field_1772;
        // Allows the width minus 10, which leaves 5 pixels on each side to match the left-aligned
        // x offset of 5. For example, a 100-wide button allows 90 pixels of text.
        String text = TextCache.trim(font, label.getString(), button.getWidth() - 10);
        int i = leftAlign ? button.getX() + 5
                : button.getCenterX() - font.method_1727(text) / 2;
        PixelStyle.text(g, text, i, button.getCenterY() - font.field_2000 / 2 - 1,
                UiTheme.buttonText(selected || button.isHovered(), enabled));
    }
}
