/*
 * Ties the mod's central class to the game client's lifecycle. It initializes from the game
 * directory while the client is being constructed, and gets a call after every tick and at the
 * start and end of every runTick. It also replaces the window title, and on close shuts each
 * subsystem down before saving finishes.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.render.MotionBlur;
import eu.velredex.client.screenshots.ScreenshotTools;
import eu.velredex.client.servermedia.ServerMedia;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public class MinecraftMixin {
    @Inject(method = {"<init>"}, at = {@At("RETURN")})
    private void voiceReady(GameConfig game, CallbackInfo ci) {
    }

    @Inject(method = {"handleKeybinds"}, at = {@At("TAIL")})
    private void voiceKeys(CallbackInfo ci) {
    }

    @Inject(
            method = {"<init>"},
            at = @At(value = "NEW", target = "net/minecraft/client/Options"))
    private void init(GameConfig game, CallbackInfo ci) {
        // Injecting where Options is constructed runs initialization before the game's options
        // object exists; the launch config supplies the game directory as a Path.
        PixoClient.initialize(game.location.gameDirectory.toPath());
    }

    @Inject(
            method = {"tick"},
            at = @At("TAIL"))
    private void tick(CallbackInfo ci) {
        PixoClient.tick();
    }

    @Inject(
            method = {"runTick"},
            at = @At("HEAD"))
    private void frame(boolean render, CallbackInfo ci) {
        PixoClient.frame();
    }

    @Inject(
            method = {"runTick"},
            at = @At("RETURN"))
    private void afterFrame(boolean render, CallbackInfo ci) {
        // RETURN injects at every return point of runTick, so endFrame follows the frame() call
        // made at HEAD on each normal exit from the method.
        PixoClient.endFrame();
    }

    @Inject(
            method = {"createTitle"},
            at = @At("RETURN"),
            cancellable = true)
    private void title(CallbackInfoReturnable<String> info) {
        // Whatever createTitle computed is discarded in favour of this fixed string.
        info.setReturnValue("Velredex Mod 1.0.2 | Minecraft 26.2");
    }

    @Inject(
            method = {"close"},
            at = @At("HEAD"))
    private void close(CallbackInfo ci) {
        // This runs at the head of close, before the game tears down its own state, and saving is
        // finished only after all five subsystems have closed.
        ServerMedia.close();
        AccountService.close();
        AnimatedCapes.close();
        MotionBlur.close();
        ScreenshotTools.close();
        PixoClient.finishSaving();
    }
}
