// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
    /**
     * Unlike Minecraft, these carry only a name and join no registry.
     */
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>(Identifier.withDefaultNamespace("food"));
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>(Identifier.withDefaultNamespace("equippable"));
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>(Identifier.withDefaultNamespace("item_model"));

    private DataComponents() {}
}
