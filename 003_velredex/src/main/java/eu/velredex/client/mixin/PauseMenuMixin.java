/*
 * Rewrites buttons in class_433 that are built from translation keys. The button factories
 * method_47900 and method_47899 are intercepted at their head, and when the text's translatable
 * key matches, a client button is returned instead of the vanilla one. "menu.feedback" and
 * "menu.sendFeedback" become Client Settings, and "menu.reportBugs" becomes Screenshots. While
 * method_1496 is true, "menu.shareToLan" and "menu.playerReporting" become Host world. Any other
 * key leaves the vanilla button.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.hosting.HostWorldScreen;
import eu.velredex.client.ui.PixelScreen;
import eu.velredex.client.ui.ScreenshotGalleryScreen;

import java.net.URI;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_433.class)
public class PauseMenuMixin {
	// Replaces the feedback button with client settings, and LAN/reporting with world hosting in singleplayer
	@Inject(method = "method_47900", at = @At("HEAD"), cancellable = true)
	private void feedbackWithServerLinks(class_2561 text, Supplier<class_437> next, CallbackInfoReturnable<class_4185> callback) {
		// Both checks run even after the first has set a value; the keys differ, so at most one of
		// them replaces the button.
		if (text.method_10851() instanceof class_2588 text2 && text2.method_11022().equals("menu.feedback"))
			callback.setReturnValue(clientMods());
		// The Host world screen gets the pause screen itself as its parent, through a cast via
		// Object to class_437.
		if ((class_310.method_1551().method_1496() && text.method_10851() instanceof class_2588 t && (t.method_11022().equals("menu.shareToLan") || t.method_11022().equals("menu.playerReporting"))))
			callback.setReturnValue(class_4185.method_46430(class_2561.method_43470("Host world"), b -> class_310.method_1551().method_1507(new HostWorldScreen((class_437) (Object) this))).method_46432(98).method_46431());
	}

	@Unique
	private static class_4185 clientMods() {
		// Every replacement button is 98 wide and built through the same chain; this one opens a
		// PixelScreen created with "settings".
		return class_4185.method_46430(class_2561.method_43470("Client Settings"), b -> class_310.method_1551().method_1507(new PixelScreen("settings"))).method_46432(98).method_46431();
	}

	@Inject(method = "method_47899", at = @At("HEAD"), cancellable = true)
	private static void feedback(class_437 parent, class_2561 text, URI uri, CallbackInfoReturnable<class_4185> callback) {
		// This static factory receives the parent screen, and the Screenshots gallery is opened
		// with it as its parent; the else-if stops after the first match.
		if (text.method_10851() instanceof class_2588 text2 && text2.method_11022().equals("menu.sendFeedback")) callback.setReturnValue(clientMods());
		else if (text.method_10851() instanceof class_2588 text2 && text2.method_11022().equals("menu.reportBugs"))
			callback.setReturnValue(class_4185.method_46430(class_2561.method_43470("Screenshots"), b -> class_310.method_1551().method_1507(new ScreenshotGalleryScreen(parent))).method_46432(98).method_46431());
	}
}
