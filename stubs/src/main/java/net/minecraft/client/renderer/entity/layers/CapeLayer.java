// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** The cape on a player-shaped entity: its model queued with the skin's cape texture. */
public class CapeLayer {
    private final HumanoidModel<AvatarRenderState> model = new PlayerCapeModel(PlayerCapeModel.createCapeLayer().bakeRoot());

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        if (state.isInvisible || !state.showCape || state.skin == null || state.skin.cape() == null) return;
        collector.submitModel(model, state, pose, RenderTypes.entitySolid(state.skin.cape().texturePath()), light,
                OverlayTexture.NO_OVERLAY, state.outlineColor, null);
    }
}
