/*
 * Draws an extra line of text above player name tags. It skips non-avatar states, a hidden HUD,
 * invisible or discrete entities, states without a name tag and anything beyond 64 blocks. It then
 * looks up the entity's look by UUID, applies the self/others visibility setting from the name
 * style, and submits the parsed subtitle as camera-facing text.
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

public final class SubtitleRenderer {
    public static void draw(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        var client = Minecraft.getInstance();
        if (!(state instanceof AvatarRenderState) || client.level == null || client.gui.hud.isHidden() || PixoClient.hideHudForDebug()
            || state.isInvisible || state.isDiscrete || state.nameTag == null
            || state.distanceToCameraSq > 64.0 * 64.0
        ) return;
        Entity entity = client.level.getEntity(((AvatarRenderState) state).id);
        if (entity == null) return;
        var look = NameEffects.look(entity.getUUID());
        if (look == null || look.subtitle().isBlank()) return;
        NameStyle style = PixoClient.config().profile().nameStyle;
        boolean self = entity.getUUID().equals(client.getUser().getProfileId());
        // The local player is governed by showSelf and everyone else by showOthers.
        if (self ? !style.showSelf : !style.showOthers) return;
        Component text = SubtitleText.parse(look.subtitle());
        pose.pushPose();
        // The text is raised 0.82 above the top of the bounding box, then rotated to face the
        // camera.
        pose.translate(0, state.boundingBoxHeight + 0.82, 0);
        pose.mulPose(camera.orientation);
        float scale = 0.025F * (float) look.scale();
        // Base scale 0.025 times the look's scale. The negative y turns text that is laid out
        // downward upright in the world.
        pose.scale(scale, -scale, scale);
        // An x of minus half the width centres the text. A background of Integer.MIN_VALUE is ARGB
        // 0x80000000, half-alpha black, and 0 gives no background.
        collector.submitText(pose, -client.font.width(text) / 2f, 0, text.getVisualOrderText(), false,
            Font.DisplayMode.NORMAL, 15728880, 0xFFE2CCFF,
            look.background() ? Integer.MIN_VALUE : 0, 0);
        pose.popPose();
    }

    private SubtitleRenderer() {
    }
}
