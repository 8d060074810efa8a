// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Fills item render states from stacks. */
public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        // Only keeps the stack, unlike Minecraft, which resolves the model into the state.
        state.stack = stack;
    }
}
