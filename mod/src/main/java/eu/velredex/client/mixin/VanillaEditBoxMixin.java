/*
 * Themes vanilla EditBox rendering in extractWidgetRenderState when fancy menus and the "fields"
 * effect are on. At the head, default text colours are swapped for the theme's white. Hint and
 * field text lose their shadow, and field text also loses it on any PixelScreen. The frame sprite
 * becomes a themed box, which also happens on the client's own screens in classic mode.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import eu.velredex.client.chat.ChatSettingsScreen;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelScreen;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EditBox.class)
public class VanillaEditBoxMixin {
    @Shadow private int textColor;

    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"))
    private void themeInk(GuiGraphicsExtractor g, int mx, int my, float delta, CallbackInfo ci) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("fields")) return;
        // Alpha is ignored, so only these four RGB values count as default colours. Any other
        // colour set on the field is kept.
        int rgb = textColor & 0xFFFFFF;
        if (rgb == 0xE0E0E0 || rgb == 0xFBF8FF || rgb == 0x252529 || rgb == 0xFFFFFF) {
            UiTheme.sync();
            textColor = PixelStyle.WHITE;
        }
    }

    /** Hint text keeps its shadow only while fields are not themed. */
    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V"))
    private void hint(GuiGraphicsExtractor g, Font font, Component value, int x, int y, int color) {
        boolean themed = MenuEffects.fancy() && MenuEffects.fancy("fields");
        g.text(font, value, x, y, color, !themed);
    }

    /**
     * Keeps the shadow only if vanilla asked for one, the current screen is not a PixelScreen, and
     * fields are not themed. For example, on a PixelScreen with theming off the shadow is still
     * dropped.
     */
    private boolean pixo$fieldShadow(boolean original) {
        Screen screen = Minecraft.getInstance().screen;
        return original && !(screen instanceof PixelScreen) && (!MenuEffects.fancy() || !MenuEffects.fancy("fields"));
    }

    /**
     * require = 0 lets the mixin apply even if no call with this FormattedCharSequence signature
     * exists in the method. This variant and the String one both go through pixo$fieldShadow.
     */
    @ModifyArg(method = "extractWidgetRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V"), index = 5, require = 0)
    private boolean pixo$formattedShadow(boolean shadow) {
        return pixo$fieldShadow(shadow);
    }

    @ModifyArg(method = "extractWidgetRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V"), index = 5, require = 0)
    private boolean pixo$plainShadow(boolean shadow) {
        return pixo$fieldShadow(shadow);
    }

    /** Replaces the vanilla frame sprite with a themed box when fields are themed
     *  or the box sits on one of the client's own screens in classic mode. */
    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"))
    private void sprite(GuiGraphicsExtractor g, RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        Screen screen = Minecraft.getInstance().screen;
        // In classic mode, fields on PixelScreen and ChatSettingsScreen get the themed box even
        // when the fields effect is off.
        boolean clientField = UiTheme.classic()
                && (screen instanceof PixelScreen || screen instanceof ChatSettingsScreen);
        if (!(MenuEffects.fancy() && MenuEffects.fancy("fields")) && !clientField) {
            g.blitSprite(pipeline, sprite, x, y, w, h);
            return;
        }
        // Uses the sprite's own bounds, so the themed box covers exactly the area the vanilla
        // frame would have taken.
        PixelStyle.box(g, x, y, w, h, UiTheme.dark() ? 0xFF171717 : 0xFFF0F0F0,
                ((EditBox) (Object) this).isFocused() ? PixelStyle.GOLD : PixelStyle.LINE);
    }
}
