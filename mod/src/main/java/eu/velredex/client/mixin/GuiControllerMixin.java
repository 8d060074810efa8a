/*
 * Intercepts screen changes and the GUI render pass. setScreen's argument is swapped so that both
 * video settings screens open as CompactSodiumScreen and the title screen opens as the mod's own,
 * or behind a setup screen. Once the screen is installed, it is reported to the history tracker.
 * The toast and HUD render calls are wrapped so that friend notifications and a menu blur are
 * extracted right after them.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.ui.CompactSodiumScreen;
import eu.velredex.client.ui.FriendNotifications;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixoTitleScreen;
import eu.velredex.client.ui.ScreenHistory;
import eu.velredex.client.ui.SetupScreen;

import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class GuiControllerMixin {
    @Inject(method = {"setScreen"}, at = {@At("TAIL")})
    private void pixo$rememberScreen(Screen screen, CallbackInfo ci) {
        // Reads the screen actually installed rather than the argument, so history records the
        // replacement chosen by titleScreen.
        ScreenHistory.changed(Minecraft.getInstance().gui.screen());
    }
    @ModifyVariable(method = {"setScreen"}, at = @At("HEAD"), argsOnly = true)
    private Screen titleScreen(Screen screen) {
        // A Sodium screen is wrapped as is, while the vanilla screen is rebuilt as a Sodium screen
        // on the vanilla screen's parent, read through the accessor; both paths end in the compact
        // screen.
        if ((Object) screen instanceof VideoSettingsScreen)
            return new CompactSodiumScreen(screen);
        if ((Object) screen instanceof net.minecraft.client.gui.screens.options.VideoSettingsScreen)
            return new CompactSodiumScreen(VideoSettingsScreen.createScreen(((OptionsScreenAccess)screen).pixo$parent()));
        // Any screen other than the title screen, including null (instanceof is false for null),
        // passes through unchanged.
        if (!(screen instanceof TitleScreen)) return screen;
        PixoTitleScreen title = new PixoTitleScreen();
        // Setup is shown only when the config has loaded and asks for it, and the setup screen
        // gets the new title screen to hand over to.
        return PixoClient.config() != null && PixoClient.config().needsSetup() ? new SetupScreen(title) : title;
    }

    /**
     * Applies the same substitution where setScreen stores to its parameter, so a screen
     * reassigned inside the method is replaced too.
     */
    @ModifyVariable(method = {"setScreen"}, at = @At("STORE"), argsOnly = true)
    private Screen resolvedTitleScreen(Screen screen) {
        return titleScreen(screen);
    }

    @Redirect(method = {"extractRenderState"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/toasts/ToastManager;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V"))
    private void friendNotifications(ToastManager manager, GuiGraphicsExtractor g) {
        manager.extractRenderState(g);
        // Extracted after the toasts, so friend notifications come later in the same pass.
        FriendNotifications.render(g);
    }

    @Redirect(method = {"extractRenderState"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Hud;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V"))
    private void hudAndBlur(Hud gui, GuiGraphicsExtractor g, DeltaTracker tick) {
        gui.extractRenderState(g, tick);
        // The blur receives the real-time delta ticks and runs only after the HUD has been
        // extracted.
        MenuEffects.blur(g, tick.getRealtimeDeltaTicks());
    }
}
