// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.player;

import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;

/** The items in the first-person hands. */
public class FirstPersonHandsAndItems {
    private float mainHandHeight;

    /** Each tick: how far the held item is raised after a swap. */
    public void tick() {
        LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) mainHandHeight = player.getItemSwapScale(1.0F);
    }

    public void extractRenderState(LocalPlayer player, float partialTickTime, FirstPersonHandsAndItemsRenderState state) {
        state.mainHandItem = player.getMainHandItem();
        state.offHandItem = player.getOffhandItem();
    }
}
