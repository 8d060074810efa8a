// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

/** Render state of a player-shaped entity: its id, skin and cape pose. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean showCape = true, isSpectator;
    public float capeLean, capeFlap;
}
