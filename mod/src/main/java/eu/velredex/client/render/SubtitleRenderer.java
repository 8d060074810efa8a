/*
 * Draws a player's subtitle as a camera-facing line above the name tag. The text and scale come
 * from NameEffects.look, so the local player's comes from saved config and others' from server
 * data, while the local showSelf and showOthers switches decide whether it appears.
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

/** Draws the second overhead line above a player's name tag. */
public final class SubtitleRenderer {
    public static void draw(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        Minecraft mc = Minecraft.getInstance();
        // Skips non-player states, hidden GUI, invisible or discrete entities, states without a
        // name tag, and anything past 64 blocks, compared squared as 4096.
        if (!(state instanceof AvatarRenderState avatar) || mc.level == null || mc.options.hideGui || PixoClient.hideHudForDebug() || state.isInvisible || state.isDiscrete || state.nameTag == null || state.distanceToCameraSq > 64.0 * 64.0) return;
        Entity player = mc.level.getEntity(avatar.id);
        if (player == null) return;
        var look = NameEffects.look(player.getUUID());
        if (look == null || look.subtitle().isBlank()) return;
        NameStyle prefs = PixoClient.config().profile().nameStyle;
        // Only the session profile id marks the local player here.
        boolean self = player.getUUID().equals(mc.getUser().getProfileId());
        if (self ? !prefs.showSelf : !prefs.showOthers) return;
        Component text = SubtitleText.parse(look.subtitle());
        pose.pushPose();
        pose.translate(0.0, state.boundingBoxHeight + 0.82, 0.0);
        pose.mulPose(camera.orientation);
        // The negative y scale keeps text upright; at scale 0.65 one text unit becomes 0.01625
        // blocks.
        float size = 0.025F * (float)look.scale(); pose.scale(size, -size, size);
        // Shifting x by half the width centres the line; Integer.MIN_VALUE or 0 as the background
        // colour turns the box behind it on or off.
        collector.submitText(pose, -mc.font.width(text) / 2.0F, 0.0F, text.getVisualOrderText(), false, Font.DisplayMode.NORMAL, 0xF000F0, 0xFFE2CCFF,
                look.background() ? Integer.MIN_VALUE : 0, 0);
        pose.popPose();
    }
    private SubtitleRenderer() {}
}
