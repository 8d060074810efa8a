package eu.velredex.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import eu.velredex.client.chat.ChatSettingsScreen;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelScreen;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_342.class)
public class VanillaEditBoxMixin {
    @Shadow private int field_2100;

    @Inject(method = "method_48579", at = @At("HEAD"))
    private void themeInk(class_332 g, int mx, int my, float delta, CallbackInfo ci) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("fields")) return;
        int rgb = field_2100 & 0xFFFFFF;
        if (rgb == 0xE0E0E0 || rgb == 0xFBF8FF || rgb == 0x252529 || rgb == 0xFFFFFF) {
            UiTheme.sync();
            field_2100 = PixelStyle.WHITE;
        }
    }

    /** Hint text keeps its shadow only while fields are not themed. */
    @Redirect(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)V"))
    private void hint(class_332 g, class_327 font, class_2561 value, int x, int y, int color) {
        boolean themed = MenuEffects.fancy() && MenuEffects.fancy("fields");
        g.method_51439(font, value, x, y, color, !themed);
    }

    private boolean pixo$fieldShadow(boolean original) {
        class_437 screen = class_310.method_1551().field_1755;
        return original && !(screen instanceof PixelScreen) && (!MenuEffects.fancy() || !MenuEffects.fancy("fields"));
    }

    @ModifyArg(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)V"), index = 5, require = 0)
    private boolean pixo$formattedShadow(boolean shadow) {
        return pixo$fieldShadow(shadow);
    }

    @ModifyArg(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)V"), index = 5, require = 0)
    private boolean pixo$plainShadow(boolean shadow) {
        return pixo$fieldShadow(shadow);
    }

    /** Replaces the vanilla frame sprite with a themed box when fields are themed
     *  or the box sits on one of the client's own screens in classic mode. */
    @Redirect(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V"))
    private void sprite(class_332 g, RenderPipeline pipeline, class_2960 sprite, int x, int y, int w, int h) {
        class_437 screen = class_310.method_1551().field_1755;
        boolean clientField = UiTheme.classic()
                && (screen instanceof PixelScreen || screen instanceof ChatSettingsScreen);
        if (!(MenuEffects.fancy() && MenuEffects.fancy("fields")) && !clientField) {
            g.method_52706(pipeline, sprite, x, y, w, h);
            return;
        }
        PixelStyle.box(g, x, y, w, h, UiTheme.dark() ? 0xFF171717 : 0xFFF0F0F0,
                ((class_342) (Object) this).method_25370() ? PixelStyle.GOLD : PixelStyle.LINE);
    }
}
