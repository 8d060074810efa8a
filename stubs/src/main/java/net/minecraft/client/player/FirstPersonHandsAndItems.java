// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.player;

import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;

/** The items in the first-person hands. */
public class FirstPersonHandsAndItems {
    public void extractRenderState(LocalPlayer player, float partialTickTime, FirstPersonHandsAndItemsRenderState state) {
        state.mainHandItem = player.getMainHandItem();
        state.offHandItem = player.getOffhandItem();
    }
}
