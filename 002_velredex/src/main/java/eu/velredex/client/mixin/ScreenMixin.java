/*
 * Restyles the background of every Screen and wraps its render pass with client overlays.
 * Backgrounds are replaced only when fancy menu effects and the backgrounds option are both on. In
 * a world the background is blurred and covered with a fill; without a world the animated backdrop
 * is drawn. begin and end run at HEAD and TAIL of the same render method and share one pose push
 * and pop. end then draws the brand, tooltips, the screenshot preview and the multiplayer
 * dropdown. Click events go to ScreenshotTools before vanilla handling.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class ScreenMixin {
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void playBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks,
                                CallbackInfo info) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("backgrounds")) return;
        var minecraft = Minecraft.getInstance();
        UiTheme.sync();
        // In a world, blur and fill replace the vanilla background. With no world and the backdrop
        // disabled, the method returns without cancelling, so vanilla draws its own background.
        if (minecraft.level != null) {
            MenuEffects.blur(graphics, partialTicks);
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x60000000);
        } else if (MenuBackdrop.enabled()) {
            MenuBackdrop.render(graphics, graphics.guiWidth(), graphics.guiHeight(), MenuBackdrop.time());
        } else {
            return;
        }
        // Reached only in the two cancelling cases, so deferred subtitles are still extracted when
        // the vanilla body is skipped.
        minecraft.gui.hud.extractDeferredSubtitles();
        info.cancel();
    }

    @Inject(method = "defaultHandleGameClickEvent", at = @At("HEAD"), cancellable = true)
    private static void screenshotAction(ClickEvent event, Minecraft minecraft, Screen parent,
                                         CallbackInfo info) {
        // When ScreenshotTools.click returns true, the event is consumed and vanilla's default
        // handling never runs. When it returns false, vanilla handling proceeds normally.
        if (ScreenshotTools.click(event)) info.cancel();
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"))
    private void begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks,
                       CallbackInfo info) {
        UiTheme.sync();
        ServerFriends.begin();
        // Here the backdrop is drawn only for this client's own screens, whose class names start
        // with eu.velredex., and only with no world loaded. The title and setup screens are
        // excluded from this branch.
        if (Minecraft.getInstance().level == null
                && MenuBackdrop.enabled()
                && MenuEffects.fancy("backgrounds")
                && getClass().getName().startsWith("eu.velredex.")
                && !((Object) this instanceof PixoTitleScreen)
                && !((Object) this instanceof SetupScreen)) {
            MenuBackdrop.render(graphics, graphics.guiWidth(), graphics.guiHeight(), MenuBackdrop.time());
        }
        MenuEffects.blur(graphics, partialTicks);
        // This push is matched by the final pop in end, so whatever the screen does to the pose
        // stack in between is undone at TAIL.
        graphics.pose().pushMatrix();
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("TAIL"))
    private void end(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks,
                     CallbackInfo info) {
        // The pause screen draws the brand inside its own push and pop on fresh strata. That pair
        // closes before the shared pop below, so begin's push stays balanced.
        if ((Object) this instanceof PauseScreen) {
            graphics.nextStratum();
            graphics.pose().pushMatrix();
            graphics.nextStratum();
            PixelStyle.brand(graphics, 48, graphics.guiHeight() - 25);
            graphics.pose().popMatrix();
        }
        graphics.pose().popMatrix();
        // These overlays are drawn after the pop, in the pose the render pass started with.
        ServerFriends.tooltip(graphics, mouseX, mouseY);
        if ((Object) this instanceof JoinMultiplayerScreen || (Object) this instanceof PauseScreen) {
            PixelIconButton.drawTooltips(graphics, ((Screen) (Object) this).children(),
                    mouseX, mouseY, graphics.guiWidth(), graphics.guiHeight());
        }
        if ((Object) this instanceof ChatScreen) {
            ScreenshotTools.preview(graphics, mouseX, mouseY);
        }
        MultiplayerNavigation.renderDropdown((Screen) (Object) this, graphics, mouseX, mouseY, partialTicks);
    }

    @Inject(method = "extractBlurredBackground", at = @At("HEAD"), cancellable = true)
    private void blur(GuiGraphicsExtractor graphics, CallbackInfo info) {
        // Vanilla blur is cancelled in any world, where playBackground does its own blur. It is
        // also cancelled when the profile turns menu blur off. A null config leaves the vanilla
        // blur running.
        if (Minecraft.getInstance().level != null
                || (PixoClient.config() != null && !PixoClient.config().profile().menuBlur)) {
            info.cancel();
        }
    }

    @Inject(method = "extractMenuBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIII)V",
            at = @At("HEAD"), cancellable = true)
    private void background(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                            CallbackInfo info) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("backgrounds")) return;
        // Replaces the vanilla menu background texture with a flat fill over the same rectangle.
        graphics.fill(x, y, x + width, y + height, 0x60000000);
        info.cancel();
    }

    @Inject(method = "extractMenuBackgroundTexture", at = @At("HEAD"), cancellable = true)
    private static void listBackground(GuiGraphicsExtractor graphics, Identifier texture, int x, int y,
                                       float u, float v, int width, int height, CallbackInfo info) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("backgrounds")) return;
        // List and panel backgrounds get a flat fill over the texture's rectangle, and the texture
        // itself is not drawn.
        graphics.fill(x, y, x + width, y + height, 0x70272829);
        info.cancel();
    }
}
