// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import net.minecraft.client.renderer.special.SpecialModelRenderer;

/** An item model drawn by a special renderer (shields, banners, ...). */
public class SpecialModelWrapper {
    private final SpecialModelRenderer<?> specialRenderer;

    public SpecialModelWrapper(SpecialModelRenderer<?> specialRenderer) { this.specialRenderer = specialRenderer; }

    /** Fills the stack's render state: the special renderer's argument for the stack. */
    public void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
                       ClientLevel level, ItemOwner owner, int seed) {
        // Only sets the argument, unlike Minecraft, which also adds a model layer.
        state.argument = specialRenderer.extractArgument(stack);
    }
}
