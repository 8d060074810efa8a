// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;

/** Elytra wings on a humanoid. */
public class WingsLayer {
    /** The elytra texture a player's skin brings, if any. */
    private static Identifier getPlayerElytraTexture(HumanoidRenderState state) {
        return state instanceof AvatarRenderState avatar && avatar.skin != null && avatar.skin.elytra() != null
                ? avatar.skin.elytra().texturePath() : null;
    }
}
