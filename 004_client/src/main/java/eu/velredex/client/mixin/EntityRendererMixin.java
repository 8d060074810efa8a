/*
 * Flags each entity render state during extraction with whether it belongs to the local player.
 * That flag scales the shadow strength by the freelook opacity. After each entity is submitted,
 * subtitles are drawn for it. Then, only for TNT within the configured distance while the module
 * is on and the HUD is shown, a camera-facing fuse countdown is drawn above it.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.PixoEntityState;
import eu.velredex.client.render.SubtitleRenderer;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.TntRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Small entity-renderer jobs:
 *
 *  <ul>
 *    <li>flag each entity state whether it is the local player, so freelook can fade
 *        only that player's own shadow;</li>
 *    <li>draw subtitles and the TNT fuse countdown after each entity is submitted.</li>
 *  </ul> */
@Mixin(EntityRenderer.class)
public class EntityRendererMixin {

    /**
     * Sets the flag at HEAD so it is already present on the state before vanilla fills the rest of
     * it.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void pixo$localPlayer(Entity entity, EntityRenderState renderState,
            float partialTicks, CallbackInfo ci) {
        ((PixoEntityState) renderState)
                .pixo$self(entity == Minecraft.getInstance().player);
    }

    @ModifyReturnValue(method = "getShadowStrength", at = @At("RETURN"))
    private float pixo$freelookShadow(float strength, EntityRenderState renderState) {
        // Only the local player's shadow is scaled; an opacity of 0.5 halves it, and other
        // entities keep vanilla strength.
        return ((PixoEntityState) renderState).pixo$self()
                ? strength * PixoClient.freelookDetailsOpacity() : strength;
    }

    @Inject(method = "submit", at = @At("TAIL"))
    private void pixo$tntTimer(EntityRenderState renderState, PoseStack pose,
            SubmitNodeCollector nodes, CameraRenderState camera, CallbackInfo ci) {
        // Runs before any early return, so subtitles still draw when the debug hide or the TNT
        // checks stop the method.
        SubtitleRenderer.draw(renderState, pose, nodes, camera);
        Minecraft minecraft = Minecraft.getInstance();
        if (PixoClient.hideHudForDebug()) return;
        if (!(renderState instanceof TntRenderState tnt)) return;
        // Only within the configured distance.
        if (!PixoClient.on("tnt") || minecraft.gui.hud.isHidden()
                || renderState.distanceToCameraSq
                > Math.pow(PixoClient.number("tnt", "distance"), 2D)) return;

        // Ticks are divided by 20 and shown with one decimal; 45 ticks gives 2.25 and prints
        // "2.3s". Locale.ROOT keeps the dot separator, and negative fuses clamp to "0.0s".
        MutableComponent seconds = Component.literal(String.format(Locale.ROOT, "%.1fs",
                Math.max(0D, tnt.fuseRemainingInTicks / 20D)));
        pose.pushPose();
        pose.translate(0D, renderState.boundingBoxHeight + 0.5, 0D);
        // Rotating by the camera orientation keeps the text facing the viewer. The negative Y
        // scale flips it upright, since text Y grows downward.
        pose.rotate(camera.orientation);
        pose.scale(0.025f, -0.025f, 0.025f);
        // Centers the text by shifting it half its width left, and uses the packed full-bright
        // light value. The first color shows once 20 ticks or fewer remain.
        nodes.submitText(pose, -minecraft.font.width(seconds) / 2f, 0,
                seconds.getVisualOrderText(), false, Font.DisplayMode.NORMAL,
                15728880,
                tnt.fuseRemainingInTicks <= 20f ? 0xFFFF6666 : 0xFFFDE00A,
                0xB00B0710, 0);
        pose.popPose();
    }
}
