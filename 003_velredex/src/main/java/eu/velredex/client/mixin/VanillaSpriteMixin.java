/*
 * Intercepts every sprite draw on the graphics object and, for a fixed set of sprites in the
 * minecraft namespace, draws the mod's own box or button instead and cancels the draw. The
 * background sprite is checked first under its own flag, then buttons under theirs; any other
 * sprite falls through to the normal draw.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_332.class)
public class VanillaSpriteMixin {
    @Inject(method = "method_52707(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIII)V",
            at = @At("HEAD"), cancellable = true)
    private void pixo$surface(
            RenderPipeline pipeline, class_2960 sprite, int x, int y,
            int width, int height, int color, CallbackInfo ci) {
        // Other namespaces, and the non-fancy mode, return early and leave the draw untouched.
        if (!sprite.method_12836().equals("minecraft") || !MenuEffects.fancy()) return;

        String path = sprite.method_12832();
        class_332 graphics = (class_332) (Object) this;
        if (path.equals("friends/background") && MenuEffects.fancy("backgrounds")) {
            UiTheme.sync();
            PixelStyle.box(graphics, x, y, width, height, PixelStyle.BG, PixelStyle.LINE);
            ci.cancel();
            return;
        }

        if (!MenuEffects.fancy("buttons")) return;
        // Any path with the "friends/button" prefix counts as special, including that exact path.
        boolean special = path.startsWith("friends/button");
        boolean classic = switch (path) {
            case "widget/button", "widget/button_disabled", "widget/button_highlighted", "widget/tab",
                 "widget/tab_highlighted", "widget/tab_selected", "widget/tab_selected_highlighted" -> true;
            default -> false;
        };
        if (!special && !classic) return;

        // For special sprites the first flag is true only for exactly "friends/button"; for
        // classic ones it is true when the path contains "selected". Special sprites always pass
        // true as the last flag, and classic ones pass false only when the path ends in
        // "disabled". For example, "widget/tab_selected_highlighted" gives true, true, true.
        UiTheme.button(graphics, x, y, width, height, special ? path.equals("friends/button")
                : path.contains("selected"), path.contains("highlighted"),
                special || !path.endsWith("disabled"));
        ci.cancel();
    }

}
