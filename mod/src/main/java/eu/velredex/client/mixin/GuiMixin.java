/*
 * Adjusts the HUD pass. The vanilla status-effect icons and scoreboard sidebar are skipped when
 * their mod features are on, and the mod HUD and screenshot preview are drawn after the vanilla
 * HUD. Each food sprite reports its slot to the saturation overlay, which then renders after the
 * food bar. The crosshair sprite can be replaced by the mod's own. When hideHudForDebug is true,
 * the mod HUD still renders, but the saturation overlay and custom crosshair do not.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import eu.velredex.client.PixoClient;
import eu.velredex.client.hud.HudRenderer;
import eu.velredex.client.hud.PotionHud;
import eu.velredex.client.hud.SaturationOverlay;
import eu.velredex.client.screenshots.ScreenshotTools;
import eu.velredex.client.ui.CrosshairPreviewScreen;
import eu.velredex.client.ui.PixelScreen;
import eu.velredex.client.ui.ProfileCodeScreen;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class GuiMixin {
    @Inject(method = {"extractEffects"}, at = {@At("HEAD")}, cancellable = true)
    private void effects(GuiGraphicsExtractor g, DeltaTracker tick, CallbackInfo ci) {
        // PotionHud.rendering lets the mod's own call through the invoker reach vanilla drawing,
        // while the ordinary HUD call is cancelled.
        if (PixoClient.on("potion_effects") && !PotionHud.rendering)
            ci.cancel();
    }

    @Inject(method = {"extractRenderState"}, at = {@At("TAIL")})
    private void hudLayer(GuiGraphicsExtractor g, DeltaTracker tick, CallbackInfo ci) {
        // With the debug flag set, the HUD is drawn regardless of the open screen and the
        // screenshot preview is skipped.
        if (PixoClient.hideHudForDebug()) {
            HudRenderer.render(g, false, -1, -1);
            return;
        }
        if (!(Minecraft.getInstance().gui.screen() instanceof PixelScreen)
                && !(Minecraft.getInstance().gui.screen() instanceof ProfileCodeScreen))
            HudRenderer.render(g, false, -1, -1);
        // The screenshot preview is hidden while the chat screen is open.
        if (!(Minecraft.getInstance().gui.screen() instanceof ChatScreen))
            ScreenshotTools.preview(g);
    }

    @Redirect(method = {"extractFood"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"))
    private void foodSlot(GuiGraphicsExtractor g, RenderPipeline pipeline, Identifier sprite,
                          int x, int y, int w, int h, GuiGraphicsExtractor original,
                          Player player, int baseY, int right) {
        g.blitSprite(pipeline, sprite, x, y, w, h);
        // The trailing parameters are extractFood's own arguments captured by the redirect. The
        // slot index counts from the right edge in 8-pixel steps: with right = 100, x = 91 gives
        // (100 - 91 - 9) / 8 = 0 and x = 83 gives 8 / 8 = 1.
        SaturationOverlay.slot((right - x - 9) / 8, x, y);
    }

    @Inject(method = {"extractFood"}, at = {@At("TAIL")})
    private void saturation(GuiGraphicsExtractor g, Player player, int y, int right, CallbackInfo ci) {
        // The overlay follows the debug hide flag even though the slot reports above do not check
        // it.
        if (!PixoClient.hideHudForDebug())
            SaturationOverlay.render(g, player);
    }

    @Redirect(method = {"extractCrosshair"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"))
    private void reticle(GuiGraphicsExtractor g, RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        // While the crosshair preview screen is open, only the vanilla crosshair sprite is
        // dropped; other sprites in extractCrosshair still draw.
        if (Minecraft.getInstance().gui.screen() instanceof CrosshairPreviewScreen
                && sprite.getPath().equals("hud/crosshair"))
            return;
        // With the crosshair feature on, the mod's crosshair takes the place of the vanilla sprite
        // rather than being drawn over it.
        if (!PixoClient.hideHudForDebug() && PixoClient.on("crosshair") && sprite.getPath().equals("hud/crosshair")) {
            HudRenderer.crosshair(g);
            g.nextStratum();
            return;
        }
        g.blitSprite(pipeline, sprite, x, y, w, h);
    }

    @Redirect(method = {"extractCrosshair"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Options;getCameraType()Lnet/minecraft/client/CameraType;"))
    private CameraType camera(Options options) {
        // Only this call site sees first person, so extractCrosshair takes its first-person path
        // in any camera mode while the real camera option stays unchanged.
        return PixoClient.on("nametag") && PixoClient.bool("nametag", "crosshair")
                ? CameraType.FIRST_PERSON : options.getCameraType();
    }

    @Inject(method = {"extractScoreboardSidebar"}, at = {@At("HEAD")}, cancellable = true)
    private void scoreboard(GuiGraphicsExtractor g, DeltaTracker tick, CallbackInfo ci) {
        // The vanilla sidebar is skipped whenever the scoreboard feature is enabled.
        if (PixoClient.on("scoreboard"))
            ci.cancel();
    }
}
