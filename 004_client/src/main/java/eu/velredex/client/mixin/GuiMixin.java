package eu.velredex.client.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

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

/** Renders the custom HUD after vanilla's is extracted, and hooks the vanilla potion
 *  effects, food bar, crosshair and scoreboard sidebar. */
@Mixin(Hud.class)
public class GuiMixin {

    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void pixo$potionHud(GuiGraphicsExtractor g, DeltaTracker tick, CallbackInfo ci) {
        // The custom potion HUD calls the vanilla pass itself while rendering.
        if (!PixoClient.on("potion_effects") || PotionHud.rendering) return;
        ci.cancel(); // custom renderer draws in the HUD layer
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void pixo$render(GuiGraphicsExtractor g, DeltaTracker tick, CallbackInfo ci) {
        // In debug-hide mode the HUD renderer is called even on PixelScreen and ProfileCodeScreen,
        // and the screenshot preview is skipped.
        if (PixoClient.hideHudForDebug()) {
            HudRenderer.render(g, false, -1, -1);
            return;
        }
        // These screens draw the HUD themselves.
        if (!(Minecraft.getInstance().gui.screen() instanceof PixelScreen)
                && !(Minecraft.getInstance().gui.screen() instanceof ProfileCodeScreen)) {
            HudRenderer.render(g, false, -1, -1);
        }
        // The screenshot preview is hidden while chat is open.
        if (!(Minecraft.getInstance().gui.screen() instanceof ChatScreen)) {
            ScreenshotTools.preview(g);
        }
    }

    /** Draws each vanilla food icon, then lets the saturation overlay paint over that slot. */
    @Redirect(method = "extractFood",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;"
                    + "blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;"
                    + "Lnet/minecraft/resources/Identifier;IIII)V"))
    private void pixo$foodSlot(GuiGraphicsExtractor g, RenderPipeline pipeline, Identifier sprite,
            int x, int y, int w, int h, GuiGraphicsExtractor ctx, Player player, int top, int right) {
        // The vanilla icon draws first so the saturation overlay paints over it.
        g.blitSprite(pipeline, sprite, x, y, w, h);
        // Slot index counted from the right edge, with icons 8 px apart and 9 px wide: x = right -
        // 9 gives slot 0, and right - 17 gives slot 1.
        SaturationOverlay.slot((right - x - 9) / 8, x, y);
    }

    @Inject(method = "extractFood", at = @At("TAIL"))
    private void pixo$saturation(GuiGraphicsExtractor g, Player player, int top, int right, CallbackInfo ci) {
        // At TAIL, so this runs after every food icon has drawn.
        if (!PixoClient.hideHudForDebug()) SaturationOverlay.render(g, player);
    }

    /** Replaces the vanilla crosshair sprite with the custom crosshair; the crosshair
     *  preview screen hides the vanilla one. */
    @Redirect(method = "extractCrosshair",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;"
                    + "blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;"
                    + "Lnet/minecraft/resources/Identifier;IIII)V"))
    private void pixo$reticle(GuiGraphicsExtractor g, RenderPipeline pipeline, Identifier sprite,
            int x, int y, int w, int h) {
        // On the preview screen only the crosshair sprite is dropped. Other sprites drawn through
        // this call still draw.
        if (Minecraft.getInstance().gui.screen() instanceof CrosshairPreviewScreen
                && sprite.getPath().equals("hud/crosshair")) return;
        if (!PixoClient.hideHudForDebug() && PixoClient.on("crosshair")
                && sprite.getPath().equals("hud/crosshair")) {
            // The custom crosshair stands in for the vanilla sprite, followed by a new stratum.
            HudRenderer.crosshair(g);
            g.nextStratum();
        }
        else g.blitSprite(pipeline, sprite, x, y, w, h);
    }

    /** Shows the crosshair in third person when the nametag module's crosshair option is on. */
    @Redirect(method = "extractCrosshair",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Options;getCameraType()"
                    + "Lnet/minecraft/client/CameraType;"))
    private CameraType pixo$camera(Options options) {
        // FIRST_PERSON is reported only to extractCrosshair, so the crosshair shows in third
        // person. The real camera type is unchanged.
        return PixoClient.on("nametag") && PixoClient.bool("nametag", "crosshair")
                ? CameraType.FIRST_PERSON : options.getCameraType();
    }

    /** The vanilla scoreboard sidebar is hidden while the scoreboard module is on. */
    @Inject(method = "extractScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void pixo$scoreboard(GuiGraphicsExtractor g, DeltaTracker tick, CallbackInfo ci) {
        if (PixoClient.on("scoreboard")) ci.cancel();
    }
}
