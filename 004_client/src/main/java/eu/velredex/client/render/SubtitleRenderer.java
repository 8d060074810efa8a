/*
 * Draws a player's subtitle as camera-facing text above the name tag. It is drawn only when the
 * HUD is shown, the player is visible, not discrete, has a name tag, is within 64 blocks and has a
 * non-blank subtitle in NameEffects. The showSelf and showOthers preferences decide whether the
 * local player and other players get one.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Renders a player's subtitle line near their name tag. */
public final class SubtitleRenderer {
    public static void draw(
        EntityRenderState renderState,
        PoseStack pose,
        SubmitNodeCollector collector,
        CameraRenderState camera
    ) {
        var mc = Minecraft.getInstance();
        if (!(renderState instanceof AvatarRenderState state)
            || mc.level == null || mc.gui.hud.isHidden() || PixoClient.hideHudForDebug()
            || state.isInvisible || state.isDiscrete || state.nameTag == null
            || state.distanceToCameraSq > 4096.0) return;

        Entity player = mc.level.getEntity(state.id);
        if (player == null) return;
        var look = NameEffects.look(player.getUUID());
        if (look == null || look.subtitle().isBlank()) return;
        var prefs = PixoClient.config().profile().nameStyle;
        boolean self = player.getUUID().equals(mc.getUser().getProfileId());
        if (self ? !prefs.showSelf : !prefs.showOthers) return;

        Component subtitle = SubtitleText.parse(look.subtitle());
        pose.pushPose();
        // The text is raised 0.82 above the bounding box and turned to face the camera.
        pose.translate(0, state.boundingBoxHeight + 0.82, 0);
        pose.rotate(camera.orientation);
        float scale = 0.025F * (float)look.scale();
        // The negative Y scale flips the text upright in world space, and look.scale multiplies
        // the 0.025 base size.
        pose.scale(scale, -scale, scale);
        collector.submitText(
            pose,
            -mc.font.width(subtitle) / 2F,
            0,
            subtitle.getVisualOrderText(),
            false,
            Font.DisplayMode.NORMAL,
            15728880,
            0xFFE2CCFF,
            look.background() ? Integer.MIN_VALUE : 0,
            0
        );
        pose.popPose();
    }

    private SubtitleRenderer() {
    }
}
