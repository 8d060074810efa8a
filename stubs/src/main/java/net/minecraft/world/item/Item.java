// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;

/** A kind of item: the components its stacks start with and how it is used. Registered by {@link Items}. */
public class Item {
    private final DataComponentMap components;
    private final ItemUseAnimation useAnimation;
    Holder.Reference<Item> holder;

    public Item(DataComponentMap components, ItemUseAnimation useAnimation) { this.components = components; this.useAnimation = useAnimation; }

    public Holder.Reference<Item> builtInRegistryHolder() { return holder; }
    public DataComponentMap components() { return components; }
    public ItemUseAnimation getUseAnimation() { return useAnimation; }
    @Override public String toString() { return holder == null ? "unregistered item" : holder.key().identifier().toString(); }
}
