// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;

public class BowItem extends Item {
    public BowItem(DataComponentMap components) { super(components, ItemUseAnimation.BOW); }
}
