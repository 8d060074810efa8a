// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.item.ItemStack;

/** The items in the first-person hands this frame. */
public class FirstPersonHandsAndItemsRenderState {
    public ItemStack mainHandItem = ItemStack.EMPTY, offHandItem = ItemStack.EMPTY;
}
