/*
 * Hooks the class_310 constructor, method_1507, method_1574, method_1523, method_24287 and close
 * so that PixoClient is initialized, ticked and driven per frame, and the client's services shut
 * down on close. The screen passed to method_1507 is rewritten three ways: at its head, again at
 * each store into that parameter, and after the tail the screen actually installed in field_1755
 * is reported to ScreenHistory. PixoClient.initialize is placed where the constructor creates a
 * class_315, so it runs before that object exists, with a path read from the constructor's
 * class_542 argument. Each call of method_1523 is bracketed by PixoClient.frame at its head and
 * PixoClient.endFrame at its return.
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
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_446;
import net.minecraft.class_542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public class MinecraftMixin {
	@Inject(method = "<init>", at = @At("RETURN"))
	private void voiceReady(class_542 gameConfig, CallbackInfo ci) {}

	@Inject(method = "method_1508", at = @At("TAIL"))
	private void voiceKeys(CallbackInfo ci) {}

	// Swaps video settings for the compact Sodium screen and the vanilla title screen for the client's own
	@ModifyVariable(method = "method_1507", at = @At("HEAD"), argsOnly = true)
	private class_437 titleScreen(class_437 screen) {
		if (screen instanceof VideoSettingsScreen) return new CompactSodiumScreen(screen);
		// A class_446 is never shown; Sodium's video settings are built with the parent screen
		// held by that class_446, read through the OptionsScreenAccess accessor, and then wrapped
		// in the compact screen.
		if (screen instanceof class_446) return new CompactSodiumScreen(VideoSettingsScreen.createScreen(((OptionsScreenAccess) screen).pixo$parent()));
		// Anything that is not a class_442 passes through unchanged, and a null screen fails every
		// instanceof test, so it is returned as null.
		if (!(screen instanceof class_442)) return screen;
		PixoTitleScreen title = new PixoTitleScreen();
		// The setup screen wraps the new title screen only when a config is loaded and reports
		// needsSetup; with a null config the title screen is returned directly.
		return PixoClient.config() != null && PixoClient.config().needsSetup() ? new SetupScreen(title) : title;
	}
	/**
	 * Runs at the tail so that ScreenHistory sees the screen really stored in field_1755, which
	 * may differ from the argument after the rewrites.
	 */
	@Inject(method = "method_1507", at = @At("TAIL"))
	private void pixo$rememberScreen(class_437 screen, CallbackInfo ci) { ScreenHistory.changed(class_310.method_1551().field_1755); }
	/**
	 * Applies the same mapping whenever method_1507 stores a new value into its screen parameter,
	 * so a screen chosen inside the method is replaced as well.
	 */
	@ModifyVariable(method = "method_1507", at = @At("STORE"), argsOnly = true)
	private class_437 resolvedTitleScreen(class_437 screen) { return titleScreen(screen); }

	@Inject(method = "<init>", at = @At(value = "NEW", target = "Lnet/minecraft/class_315;"))
	private void init(class_542 gameConfig, CallbackInfo ci) { PixoClient.initialize(gameConfig.field_3277.field_3287.toPath()); }

	@Inject(method = "method_1574", at = @At("TAIL"))
	private void tick(CallbackInfo ci) { PixoClient.tick(); }

	@Inject(method = "method_1523", at = @At("HEAD"))
	private void frame(boolean advance, CallbackInfo ci) { PixoClient.frame(); }

	@Inject(method = "method_1523", at = @At("RETURN"))
	private void afterFrame(boolean advance, CallbackInfo ci) { PixoClient.endFrame(); }

	/**
	 * Whatever string method_24287 built is discarded, and the fixed text is returned in its
	 * place.
	 */
	@Inject(method = "method_24287", at = @At("RETURN"), cancellable = true)
	private void title(CallbackInfoReturnable<String> callback) { callback.setReturnValue("Velredex Mod 1.0.2 | Minecraft 1.21.11"); }

	/**
	 * Runs before the body of close; the services are closed first and PixoClient.finishSaving
	 * runs last.
	 */
	@Inject(method = "close", at = @At("HEAD"))
	private void close(CallbackInfo ci) { DiscordPresence.close(); ServerMedia.close(); DiscoverServers.close(); AccountService.close(); AnimatedCapes.close(); MotionBlur.close(); ScreenshotTools.close(); PixoClient.finishSaving(); }
}
