/*
 * Replaces parts of the pause menu by matching each button label's translation key. When an
 * integrated server is running, every button built through openScreenButton with one of four
 * listed keys becomes a fixed-width "Host world" button. Separately, the sprite icon buttons for
 * feedback and bug reports are rebuilt as "Client Settings" and "Screenshots". A label whose
 * contents are not a TranslatableContents never matches, so that button stays vanilla. The Host
 * world and Screenshots screens receive the pause screen as their parent.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.hosting.HostWorldScreen;
import eu.velredex.client.ui.PixelScreen;
import eu.velredex.client.ui.ScreenshotGalleryScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PauseScreen.class)
public class PauseMenuMixin {
    /**
     * Runs before openScreenButton builds anything. Setting a return value cancels the vanilla
     * body, so the passed Supplier is never used and the Host world screen opens instead.
     */
    @Inject(method = "openScreenButton", at = @At("HEAD"), cancellable = true)
    private void hostWorld(Component message, Supplier<Screen> screen, CallbackInfoReturnable<Button> info) {
        // hasSingleplayerServer gates the swap, so in any other session these buttons keep their
        // vanilla actions. The four keys are alternatives: each matching button built this way is
        // replaced by its own Host world button.
        if (Minecraft.getInstance().hasSingleplayerServer()
                && message.getContents() instanceof TranslatableContents text
                && (text.getKey().equals("options.worldOptions.button")
                || text.getKey().equals("menu.multiplayerOptions.button")
                || text.getKey().equals("menu.shareToLan")
                || text.getKey().equals("menu.playerReporting"))) {
            info.setReturnValue(Button.builder(Component.literal("Host world"),
                    ignored -> Minecraft.getInstance().gui.setScreen(new HostWorldScreen((Screen) (Object) this)))
                    .width(98).build());
        }
    }

    /**
     * Intercepts every SpriteIconButton.builder call inside createPauseMenu. Whatever builder is
     * returned is the one createPauseMenu goes on to configure.
     */
    @Redirect(method = "createPauseMenu", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/SpriteIconButton;builder(Lnet/minecraft/network/chat/Component;Lnet/minecraft/client/gui/components/Button$OnPress;Z)Lnet/minecraft/client/gui/components/SpriteIconButton$Builder;"))
    private SpriteIconButton.Builder clientActions(Component message, Button.OnPress press, boolean compact) {
        if (message.getContents() instanceof TranslatableContents text) {
            if (text.getKey().equals("menu.sendFeedback")) {
                // compact is forwarded unchanged, so the replacement keeps the variant
                // createPauseMenu asked for.
                return SpriteIconButton.builder(Component.literal("Client Settings"),
                        ignored -> Minecraft.getInstance().gui.setScreen(new PixelScreen("settings")), compact);
            }
            if (text.getKey().equals("menu.reportBugs")) {
                return SpriteIconButton.builder(Component.literal("Screenshots"),
                        ignored -> Minecraft.getInstance().gui.setScreen(new ScreenshotGalleryScreen((Screen) (Object) this)),
                        compact);
            }
        }
        // Every other icon button is rebuilt from its original label, action and compact flag, so
        // the redirect leaves it as vanilla made it.
        return SpriteIconButton.builder(message, press, compact);
    }
}
