/*
 * Routes each key event for the game window through the mod before vanilla sees it. The social
 * wheel gets first claim, then the fullbright, hide-armor and emote bindings, and finally
 * PixoClient.keyEvent. A handler that claims the event cancels vanilla processing for it.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.Fullbright;
import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.armor.HideArmor;
import eu.velredex.client.emotes.EmoteWheelScreen;
import eu.velredex.client.emotes.Emotes;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.social.SocialWheel;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class KeyboardMixin {
    @Inject(method = {"keyPress"}, at = {@At("HEAD")}, cancellable = true)
    private void key(long window, int action, KeyEvent event, CallbackInfo ci) {
        int key = event.key();
        int scan = event.scancode();
        Minecraft mc = Minecraft.getInstance();
        // Events for any other window are left entirely to vanilla.
        if (window != mc.getWindow().handle()) return;
        if (SocialWheel.key(key, scan, action)) { ci.cancel(); return; }
        if (action == 1) AccountService.reconnectOnInput();
        // The toggle is considered only with no screen open and action 1; a toggle returning false
        // lets the key continue.
        if (mc.gui.screen() == null && action == 1 && PixoKeys.matches("fullbright", key, scan)
                && Fullbright.toggle()) {
            ci.cancel(); return;
        }
        if (mc.gui.screen() == null && action == 1 && PixoKeys.matches("hide_armor", key, scan)
                && HideArmor.toggle()) {
            ci.cancel(); return;
        }
        if (PixoClient.config() != null && PixoKeys.matches("emotes", key, scan)) {
            // The emotes binding opens the wheel on action 1 and, on action 0 while the wheel is
            // open, finishes it, so holding and then letting go of the key drives the wheel.
            if (action == 1 && Emotes.open()) { ci.cancel(); return; }
            if (action == 0 && mc.gui.screen() instanceof EmoteWheelScreen w) {
                w.finish(true); ci.cancel(); return;
            }
        }
        if (action == 1 && key == 256 && mc.gui.screen() == null) Emotes.cancel();
        // menu is evaluated before keyEvent runs, so it reflects the screen state from before the
        // mod handles the key.
        boolean menu = action == 1 && mc.gui.screen() == null && PixoClient.config() != null && PixoKeys.matches("menu", key, scan);
        PixoClient.keyEvent(key, scan, action);
        // && binds tighter than ||, so key 291 is cancelled only when suppressVanillaScreenshot
        // returns true, while a menu key press is cancelled regardless.
        if (menu || key == 291 && PixoClient.suppressVanillaScreenshot()) ci.cancel();
    }
}
