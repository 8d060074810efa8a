/*
 * Swaps some pause-menu buttons for the client's own screens by matching the translation keys of
 * their labels before vanilla builds them. The feedback entries become a Client Settings button,
 * and the bug-report link becomes a Screenshots gallery. In a world hosted by this client, the LAN
 * and player-reporting buttons become Host world. Each replacement is a 98-wide button set as the
 * return value, which cancels the vanilla builder.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.hosting.HostWorldScreen;
import eu.velredex.client.ui.PixelScreen;
import eu.velredex.client.ui.ScreenshotGalleryScreen;

import java.net.URI;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PauseScreen.class)
public class PauseMenuMixin {

    @Inject(method = "openScreenButton", at = @At("HEAD"), cancellable = true)
    private void feedbackWithServerLinks(Component label, Supplier<Screen> factory, CallbackInfoReturnable<Button> cir) {
        // Only labels built from a translation key can match; literal labels fall through
        // untouched.
        if (label.getContents() instanceof TranslatableContents t && t.getKey().equals("menu.feedback")) {
            cir.setReturnValue(clientMods());
        }
        // Checked separately from the feedback test. The two key sets don't overlap, so at most
        // one replacement applies to a given label.
        if (Minecraft.getInstance().hasSingleplayerServer()
                && label.getContents() instanceof TranslatableContents t && (t.getKey().equals("menu.shareToLan") || t.getKey().equals("menu.playerReporting"))) {
            // The host screen gets the pause screen as its parent. The cast through Object is
            // needed because the mixin class is not a Screen at compile time.
            cir.setReturnValue(Button.builder(Component.literal("Host world"), b -> Minecraft.getInstance().setScreen(new HostWorldScreen((Screen) (Object) this))).width(98).build());
        }
    }

    @Unique
    private static Button clientMods() {
        // Shared by both injectors, so the two feedback entries open the same settings page.
        return Button.builder(Component.literal("Client Settings"), b -> Minecraft.getInstance().setScreen(new PixelScreen("settings"))).width(98).build();
    }

    /**
     * This builder is static, so the parent screen comes in as an argument and is passed on to the
     * gallery.
     */
    @Inject(method = "openLinkButton", at = @At("HEAD"), cancellable = true)
    private static void feedback(Screen parent, Component label, URI uri, CallbackInfoReturnable<Button> cir) {
        if (label.getContents() instanceof TranslatableContents t && t.getKey().equals("menu.sendFeedback")) {
            cir.setReturnValue(clientMods());
        } else if (label.getContents() instanceof TranslatableContents t && t.getKey().equals("menu.reportBugs")) {
            cir.setReturnValue(Button.builder(Component.literal("Screenshots"), b -> Minecraft.getInstance().setScreen(new ScreenshotGalleryScreen(parent))).width(98).build());
        }
    }
}
