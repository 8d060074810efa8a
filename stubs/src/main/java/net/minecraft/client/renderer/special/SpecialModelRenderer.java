// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.special;

import net.minecraft.world.item.ItemStack;

public interface SpecialModelRenderer<T> {
    /** What of the stack the model is drawn from. */
    T extractArgument(ItemStack stack);
}
