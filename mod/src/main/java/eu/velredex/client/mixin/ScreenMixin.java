/*
 * Hooks the base Screen class to replace vanilla backgrounds, blur and list textures with Pixo's
 * menu effects when those are enabled. It also adds shared per-frame work around every screen
 * render. The begin hook runs before the vanilla render and the end hook after it. They share one
 * pushed pose matrix, so the two must stay paired. Click events get a first look from the
 * screenshot tools before the vanilla handler.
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

/** Applies Pixo's menu effects to vanilla screens. */
@Mixin(Screen.class)
public class ScreenMixin {
    /**
     * With fancy backgrounds on, a world behind the menu is blurred and then dimmed. Without a
     * world, the animated backdrop is drawn instead.
     */
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void playBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("backgrounds")) return;
        var mc = Minecraft.getInstance();
        UiTheme.sync();
        if (mc.level != null) {
            MenuEffects.blur(graphics, delta);
            // Dim the blurred world behind the menu.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x60000000);
        } else {
            // Returning without cancelling lets the vanilla background draw when the backdrop is
            // disabled.
            if (!MenuBackdrop.enabled()) return;
            MenuBackdrop.render(graphics, graphics.guiWidth(), graphics.guiHeight(), MenuBackdrop.time());
        }
        // Keep vanilla subtitle rendering.
        mc.gui.extractDeferredSubtitles();
        // Cancelled only after drawing, because the vanilla background would otherwise paint over
        // the blur or backdrop.
        ci.cancel();
    }

    // Pixo-specific click events try first; every vanilla event keeps the original handler.
    @Inject(method = "defaultHandleGameClickEvent", at = @At("HEAD"), cancellable = true)
    private static void screenshotAction(ClickEvent event, Minecraft mc, Screen screen, CallbackInfo ci) {
        // click returns true when it consumed the event; false leaves the vanilla handler to run.
        if (ScreenshotTools.click(event)) ci.cancel();
    }

    // The matrix pushed here is popped again at the end of the render.
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"))
    private void begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // The theme is synced and the friends state is started before any drawing, so later hooks
        // this frame see current values.
        UiTheme.sync();
        ServerFriends.begin();
        // Pixo's own screens, except the title and setup screens, get the menu backdrop outside a world.
        if (Minecraft.getInstance().level == null && MenuBackdrop.enabled() && MenuEffects.fancy("backgrounds")
                && getClass().getName().startsWith("eu.velredex.")
                && !((Object) this instanceof PixoTitleScreen)
                && !((Object) this instanceof SetupScreen))
            MenuBackdrop.render(graphics, graphics.guiWidth(), graphics.guiHeight(), MenuBackdrop.time());
        // Called on every screen render, whether or not the backdrop was drawn above.
        MenuEffects.blur(graphics, delta);
        graphics.pose().pushMatrix();
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("TAIL"))
    private void end(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // On the pause screen the brand is drawn on later strata, inside its own matrix push/pop,
        // so it sits above the menu content.
        if ((Object) this instanceof PauseScreen) {
            graphics.nextStratum();
            graphics.pose().pushMatrix(); graphics.nextStratum();
            PixelStyle.brand(graphics, 48, graphics.guiHeight() - 25); graphics.pose().popMatrix();
        }
        // Pops the matrix pushed in begin; the tooltip, preview and dropdown calls below draw
        // after it.
        graphics.pose().popMatrix();
        ServerFriends.tooltip(graphics, mouseX, mouseY);
        // Icon button tooltips on the multiplayer and pause screens.
        if ((Object) this instanceof JoinMultiplayerScreen || (Object) this instanceof PauseScreen)
            PixelIconButton.drawTooltips(graphics, ((Screen) (Object) this).children(), mouseX, mouseY, graphics.guiWidth(), graphics.guiHeight());
        if ((Object) this instanceof ChatScreen) ScreenshotTools.preview(graphics, mouseX, mouseY);
        // Called for every screen; the screen is passed in for MultiplayerNavigation to act on.
        MultiplayerNavigation.renderDropdown((Screen) (Object) this, graphics, mouseX, mouseY, delta);
    }

    @Inject(method = "extractBlurredBackground", at = @At("HEAD"), cancellable = true)
    private void blur(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        // Skip vanilla blur inside a world or when the profile turns menu blur off.
        if (Minecraft.getInstance().level != null || (PixoClient.config() != null
                && !PixoClient.config().profile().menuBlur)) ci.cancel();
    }

    @Inject(method = "extractMenuBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIII)V", at = @At("HEAD"), cancellable = true)
    private void background(GuiGraphicsExtractor graphics, int x, int y, int width, int height, CallbackInfo ci) {
        // Same gate as playBackground: the menu background becomes a flat fill only when both
        // fancy options are on.
        if (!MenuEffects.fancy() || !MenuEffects.fancy("backgrounds")) return;
        graphics.fill(x, y, x + width, y + height, 0x60000000);
        ci.cancel();
    }

    // List backgrounds get a translucent scrim instead of the texture.
    @Inject(method = "extractMenuBackgroundTexture", at = @At("HEAD"), cancellable = true)
    private static void listBackground(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, float u, float v, int width, int height, CallbackInfo ci) {
        // Without fancy backgrounds, vanilla draws the texture as usual.
        if (!MenuEffects.fancy() || !MenuEffects.fancy("backgrounds")) return;
        graphics.fill(x, y, x + width, y + height, 0x70272829);
        ci.cancel();
    }
}
