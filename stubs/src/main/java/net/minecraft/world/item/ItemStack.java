// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.tags.TagKey;

/** A count of one item with its own components on top of the item's. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Holder<Item> item;
    private int count;
    private final PatchedDataComponentMap components;

    public ItemStack(Holder<Item> item, int count, PatchedDataComponentMap components) { this.item = item; this.count = count; this.components = components; }
    public ItemStack(Item item, int count) { this(item.builtInRegistryHolder(), count, new PatchedDataComponentMap(item.components())); }
    public ItemStack(Item item) { this(item, 1); }

    public Item getItem() { return item.value(); }
    public boolean isEmpty() { return getItem() == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    /** No item of the stand-in belongs to a tag. */
    public boolean is(TagKey<Item> tag) { return false; }
    public <T> T get(DataComponentType<? extends T> type) { return components.get(type); }
    public <T> T set(DataComponentType<T> type, T value) { return components.set(type, value); }
    public ItemUseAnimation getUseAnimation() { return get(DataComponents.FOOD) != null ? ItemUseAnimation.EAT : getItem().getUseAnimation(); }
    @Override public String toString() { return count + " " + getItem(); }
}
