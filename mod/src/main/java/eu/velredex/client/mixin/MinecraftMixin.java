/*
 * Hooks into the game client to swap the screens it shows and to drive the mod's own services.
 * Every screen passed to setScreen goes through one mapping, both on entry and wherever the method
 * reassigns its argument. Client initialization runs during construction, before the options
 * object is created. Tick and frame hooks forward each game tick and each frame, and closing shuts
 * the services down before saving is finished.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.discord.DiscordPresence;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.render.MotionBlur;
import eu.velredex.client.screenshots.ScreenshotTools;
import eu.velredex.client.servermedia.DiscoverServers;
import eu.velredex.client.servermedia.ServerMedia;
import eu.velredex.client.ui.CompactSodiumScreen;
import eu.velredex.client.ui.PixoTitleScreen;
import eu.velredex.client.ui.ScreenHistory;
import eu.velredex.client.ui.SetupScreen;

import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.GameConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public class MinecraftMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void voiceReady(GameConfig config, CallbackInfo ci) {
    }

    @Inject(method = "handleKeybinds", at = @At("TAIL"))
    private void voiceKeys(CallbackInfo ci) {
    }

    /**
     * Casting through Object lets instanceof test the library's screen type. The vanilla video
     * settings screen is rebuilt as the library's screen, using the parent read through the
     * accessor, before it is wrapped. A null or any other non-title screen passes through
     * unchanged. For example, a TitleScreen with a config that needs setup yields a SetupScreen
     * wrapping a fresh custom title.
     */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen titleScreen(Screen s) {
        if ((Object) s instanceof VideoSettingsScreen) return new CompactSodiumScreen(s);
        if ((Object) s instanceof net.minecraft.client.gui.screens.options.VideoSettingsScreen) return new CompactSodiumScreen(VideoSettingsScreen.createScreen(((OptionsScreenAccess) s).pixo$parent()));
        if (!(s instanceof TitleScreen)) return s;
        PixoTitleScreen title = new PixoTitleScreen();
        // A config that is not yet loaded skips setup and shows the title directly.
        if (PixoClient.config() != null && PixoClient.config().needsSetup()) return new SetupScreen(title);
        return title;
    }

    /**
     * Reads the installed screen after setScreen finishes, so the history records any replacement
     * rather than the argument.
     */
    @Inject(method = "setScreen", at = @At("TAIL"))
    private void pixo$rememberScreen(Screen screen, CallbackInfo ci) { ScreenHistory.changed(Minecraft.getInstance().screen); }

    /**
     * Applies the same mapping to a screen that setScreen assigns to its own argument.
     */
    @ModifyVariable(method = "setScreen", at = @At("STORE"), argsOnly = true)
    private Screen resolvedTitleScreen(Screen s) { return titleScreen(s); }

    /**
     * Runs just before Options is constructed, passing the game directory from the launch config.
     */
    @Inject(method = "<init>", at = @At(value = "NEW", target = "net/minecraft/client/Options"))
    private void init(GameConfig c, CallbackInfo ci) { PixoClient.initialize(c.location.gameDirectory.toPath()); }
    @Inject(method = "tick", at = @At("TAIL")) private void tick(CallbackInfo ci) { PixoClient.tick(); }
    /**
     * Together with the RETURN hook below, brackets every runTick call with frame start and end.
     */
    @Inject(method = "runTick", at = @At("HEAD")) private void frame(boolean render, CallbackInfo ci) { PixoClient.frame(); }
    @Inject(method = "runTick", at = @At("RETURN")) private void afterFrame(boolean render, CallbackInfo ci) { PixoClient.endFrame(); }
    @Inject(method = "createTitle", at = @At("RETURN"), cancellable = true) private void title(CallbackInfoReturnable<String> cir) {
        cir.setReturnValue("Velredex Mod 1.0.2 | Minecraft 26.1.2");
    }
    /**
     * Runs at HEAD, so every service closes before the game's own shutdown, and pending saves are
     * finished last.
     */
    @Inject(method = "close", at = @At("HEAD")) private void close(CallbackInfo ci) { DiscordPresence.close(); ServerMedia.close(); DiscoverServers.close(); AccountService.close(); AnimatedCapes.close(); MotionBlur.close(); ScreenshotTools.close(); PixoClient.finishSaving(); }
}
