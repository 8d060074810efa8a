/*
 * Intercepts each sprite blit and, for a fixed set of minecraft-namespace GUI sprites, draws
 * themed shapes instead and cancels the blit. The friends background becomes a plain box when the
 * backgrounds effect is on. Friends buttons and the listed widget button and tab sprites go to
 * UiTheme.button, with flags taken from the sprite path. Any other sprite or namespace, or a
 * disabled effect, falls through to the vanilla blit.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiGraphicsExtractor.class)
public class VanillaSpriteMixin {
    @Inject(method = "blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIIII)V",
            at = @At("HEAD"), cancellable = true)
    private void pixo$surface(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, int color, CallbackInfo ci) {
        if (!sprite.getNamespace().equals("minecraft") || !MenuEffects.fancy()) return;
        String p = sprite.getPath();
        GuiGraphicsExtractor g = (GuiGraphicsExtractor) (Object) this;
        if (p.equals("friends/background") && MenuEffects.fancy("backgrounds")) {
            UiTheme.sync();
            PixelStyle.box(g, x, y, w, h, PixelStyle.BG, PixelStyle.LINE);
            ci.cancel();
            return;
        }
        if (!MenuEffects.fancy("buttons")) return;
        // Any path starting with "friends/button" counts, and not only the exact name.
        boolean friends = p.startsWith("friends/button");
        boolean button = switch (p) {
            case "widget/button", "widget/button_disabled", "widget/button_highlighted",
                 "widget/tab", "widget/tab_highlighted", "widget/tab_selected", "widget/tab_selected_highlighted" -> true;
            default -> false;
        };
        if (!friends && !button) return;
        // Friends sprites are selected only for the exact "friends/button" and are always active.
        // Widget sprites are selected when the path has "selected" and inactive only when it ends
        // in "disabled". For example, "widget/tab_selected_highlighted" gives selected,
        // highlighted and active.
        UiTheme.button(g, x, y, w, h,
                friends ? p.equals("friends/button") : p.contains("selected"),
                p.contains("highlighted"),
                friends || !p.endsWith("disabled"));
        ci.cancel();
    }
}
