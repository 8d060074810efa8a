/*
 * Hooks several methods of class_437 to restyle screens. When the backgrounds option is on, the
 * background method is replaced: with field_1687 set it draws a blur and a dark overlay, and
 * without it the animated MenuBackdrop. Panel and list textures become flat translucent fills. The
 * render method is bracketed by begin and end. begin syncs UiTheme, starts ServerFriends, may
 * paint the backdrop, blurs and pushes a matrix. end pops that matrix and then draws overlays such
 * as friend tooltips, icon-button tooltips, the screenshot preview and the multiplayer dropdown.
 * Clicks on text events are offered to ScreenshotTools first.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.screenshots.ScreenshotTools;
import eu.velredex.client.servermedia.ServerFriends;
import eu.velredex.client.ui.MenuBackdrop;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.MultiplayerNavigation;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PixoTitleScreen;
import eu.velredex.client.ui.SetupScreen;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_2558;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public class ScreenMixin {
    @Inject(method = "method_25420", at = @At("HEAD"), cancellable = true)
    private void playBackground(class_332 g, int x, int y, float tick, CallbackInfo ci) {
        // Both the global fancy switch and the backgrounds option must be on; otherwise the
        // original background runs unchanged.
        if (!MenuEffects.fancy() || !MenuEffects.fancy("backgrounds")) return;
        class_310 mc = class_310.method_1551();
        UiTheme.sync();
        if (mc.field_1687 != null) {
            MenuEffects.blur(g, tick);
            g.method_25294(0, 0, g.method_51421(), g.method_51443(), 0x60000000);
        } else {
            // With field_1687 null and the backdrop disabled, this returns before cancelling, so
            // the original background still draws.
            if (!MenuBackdrop.enabled()) return;
            MenuBackdrop.render(g, g.method_51421(), g.method_51443(), MenuBackdrop.time());
        }
        mc.field_1705.method_72738();
        // Cancelling skips the original background so it cannot paint over the replacement drawn
        // above.
        ci.cancel();
    }

    @Inject(method = "method_71999", at = @At("HEAD"), cancellable = true)
    private static void screenshotAction(class_2558 event, class_310 mc,
            class_437 parent, CallbackInfo ci) {
        // Only events that ScreenshotTools reports as handled are cancelled; all others fall
        // through to the original handling.
        if (ScreenshotTools.click(event)) ci.cancel();
    }

    @Inject(method = "method_47413", at = @At("HEAD"))
    private void begin(class_332 g, int x, int y, float tick, CallbackInfo ci) {
        UiTheme.sync();
        ServerFriends.begin();
        // The backdrop is painted here only for screens shown while field_1687 is null whose class
        // name starts with eu.velredex., and never for PixoTitleScreen or SetupScreen.
        if (class_310.method_1551().field_1687 == null && MenuBackdrop.enabled()
                && MenuEffects.fancy("backgrounds")
                && getClass().getName().startsWith("eu.velredex.")
                && !((Object) this instanceof PixoTitleScreen)
                && !((Object) this instanceof SetupScreen)) {
            MenuBackdrop.render(g, g.method_51421(), g.method_51443(), MenuBackdrop.time());
        }
        MenuEffects.blur(g, tick);
        // This push is balanced by the popMatrix near the end of end(); the two must stay paired
        // or the matrix stack is left unbalanced.
        g.method_51448().pushMatrix();
    }

    @Inject(method = "method_47413", at = @At("TAIL"))
    private void end(class_332 g, int x, int y, float tick, CallbackInfo ci) {
        // For class_433 the brand is drawn at x 48, 25 pixels above the bottom edge, inside its
        // own push and pop so the matrix pushed in begin is untouched.
        if ((Object) this instanceof class_433) {
            g.method_71048();
            g.method_51448().pushMatrix();
            g.method_71048();
            PixelStyle.brand(g, 48, g.method_51443() - 25);
            g.method_51448().popMatrix();
        }
        // Pops the matrix pushed in begin; everything after this line draws in the outer
        // transform.
        g.method_51448().popMatrix();
        ServerFriends.tooltip(g, x, y);
        // Icon-button tooltips are drawn only on class_500 and class_433, using the screen's
        // children and its full size.
        if ((Object) this instanceof class_500
                || (Object) this instanceof class_433) {
            PixelIconButton.drawTooltips(g, ((class_437) (Object) this).method_25396(),
                    x, y, g.method_51421(), g.method_51443());
        }
        if ((Object) this instanceof class_408) {
            ScreenshotTools.preview(g, x, y);
        }
        // The dropdown is drawn last for every screen, so it sits above all other overlays.
        MultiplayerNavigation.renderDropdown((class_437) (Object) this, g, x, y, tick);
    }

    /**
     * When PixoClient.config() is null the && short-circuits, so blur is allowed until a config is
     * loaded.
     */
    @Inject(method = "method_57734", at = @At("HEAD"), cancellable = true)
    private void blur(class_332 g, CallbackInfo ci) {
        // Blur only outside a world, and only when the profile allows it.
        if (class_310.method_1551().field_1687 != null
                || PixoClient.config() != null && !PixoClient.config().profile().menuBlur)
            ci.cancel();
    }

    // Fancy backgrounds replace the menu panel texture with a translucent fill.
    @Inject(method = "method_57736(Lnet/minecraft/class_332;IIII)V",
            at = @At("HEAD"), cancellable = true)
    private void background(class_332 g, int x, int y, int w, int h, CallbackInfo ci) {
        // Uses the same 0x60000000 fill as the overlay in playBackground, covering the rectangle
        // from (x, y) to (x + w, y + h).
        if (MenuEffects.fancy() && MenuEffects.fancy("backgrounds")) {
            g.method_25294(x, y, x + w, y + h, 0x60000000);
            ci.cancel();
        }
    }

    @Inject(method = "method_57737", at = @At("HEAD"), cancellable = true)
    private static void listBackground(class_332 g, class_2960 texture, int x, int y,
                                       float u, float v, int w, int h, CallbackInfo ci) {
        // List backgrounds get a different fill colour, 0x70272829, and the texture, u and v
        // arguments are ignored.
        if (MenuEffects.fancy() && MenuEffects.fancy("backgrounds")) {
            g.method_25294(x, y, x + w, y + h, 0x70272829);
            ci.cancel();
        }
    }
}
