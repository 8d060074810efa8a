/*
 * Feeds mouse input through the mod. Clicks on the game window pass a chain of handlers, and the
 * first one to claim a click cancels vanilla handling. The chain runs screen history, the social
 * wheel, HUD widgets hit-tested in GUI coordinates, then the bindings. PixoClient.scroll can
 * consume scrolls. Camera turning is either taken over by PixoClient.turn or scaled by the mod's
 * sensitivity, and zoom can force cinematic smoothing.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.Window;

import eu.velredex.client.Fullbright;
import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.armor.HideArmor;
import eu.velredex.client.emotes.EmoteWheelScreen;
import eu.velredex.client.emotes.Emotes;
import eu.velredex.client.media.SpotifyHud;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.social.SocialWheel;
import eu.velredex.client.ui.CallNotifications;
import eu.velredex.client.ui.InboxNotifications;
import eu.velredex.client.ui.ScreenHistory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Options;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseMixin {
    @Redirect(method = {"turnPlayer"}, at = @At(value = "FIELD", target = "Lnet/minecraft/client/Options;smoothCamera:Z"))
    private boolean cinematic(Options options) {
        // Smoothing stays on whenever vanilla's option is on; zoom adds it only when its cinematic
        // setting is enabled.
        return options.smoothCamera || PixoClient.zoom && PixoClient.bool("zoom", "cinematic");
    }

    @Inject(method = {"onButton"}, at = {@At("HEAD")}, cancellable = true)
    private void click(long window, MouseButtonInfo event, int action, CallbackInfo ci) {
        int button = event.button();
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle()) return;
        // Order matters here: history and the social wheel claim clicks before any position-based
        // widget is tested.
        if (ScreenHistory.mouse(button, action)) { ci.cancel(); return; }
        if (SocialWheel.mouse(button, action)) { ci.cancel(); return; }
        Window view = mc.getWindow();
        // Converts window pixels to GUI-scaled units, e.g. x = 960 on a 1920-pixel-wide window
        // with a GUI width of 480 gives 960 * 480 / 1920 = 240.
        double guiX = mc.mouseHandler.xpos() * view.getGuiScaledWidth() / view.getScreenWidth();
        double guiY = mc.mouseHandler.ypos() * view.getGuiScaledHeight() / view.getScreenHeight();
        if (SpotifyHud.mouse(guiX, guiY, button, action)) { ci.cancel(); return; }
        if (CallNotifications.click(guiX, guiY, button, action)) { ci.cancel(); return; }
        if (InboxNotifications.click(guiX, guiY, button, action)) { ci.cancel(); return; }
        // Reached only by clicks that no widget claimed.
        if (action == 1) AccountService.reconnectOnInput();
        if (mc.gui.screen() == null && action == 1 && PixoKeys.mouse("fullbright", button)
                && Fullbright.toggle()) {
            ci.cancel(); return;
        }
        if (mc.gui.screen() == null && action == 1 && PixoKeys.mouse("hide_armor", button)
                && HideArmor.toggle()) {
            ci.cancel(); return;
        }
        if (PixoClient.config() != null && PixoKeys.mouse("emotes", button)) {
            if (action == 1 && Emotes.open()) { ci.cancel(); return; }
            if (action == 0 && mc.gui.screen() instanceof EmoteWheelScreen w) {
                w.finish(true); ci.cancel(); return;
            }
        }
        // Buttons 0 and 1 cancel a running emote when no screen is open, but the click itself
        // still goes on to the menu check and vanilla.
        if (mc.gui.screen() == null && action == 1 && (button == 0 || button == 1))
            Emotes.cancel();
        // If mouseMenu does not consume the click, PixoClient.click sees it and vanilla still
        // handles it afterwards.
        if (PixoClient.mouseMenu(button, action)) { ci.cancel(); return; }
        PixoClient.click(button, action);
    }

    @Inject(method = {"onScroll"}, at = {@At("HEAD")}, cancellable = true)
    private void scroll(long window, double x, double y, CallbackInfo ci) {
        // Only the vertical offset is passed on, and unlike clicks the window handle is not
        // checked.
        if (PixoClient.scroll(y)) ci.cancel();
    }

    @Redirect(method = {"turnPlayer"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void turn(LocalPlayer player, double x, double y) {
        // A true result from PixoClient.turn means the mod applied the turn itself. Otherwise both
        // deltas are scaled, e.g. 10 and 4 at sensitivity 0.5 become 5 and 2.
        if (!PixoClient.turn(player, x, y))
            player.turn(x * PixoClient.sensitivity(), y * PixoClient.sensitivity());
    }
}
