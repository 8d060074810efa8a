// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Only six items exist here. The iron armor carries just an equippable component, while the game's
 * iron armor also has durability and armor attribute components.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(DataComponentMap.builder().build(), ItemUseAnimation.NONE));
    public static final Item IRON_HELMET = register("iron_helmet", armor(EquipmentSlot.HEAD));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", armor(EquipmentSlot.CHEST));
    public static final Item IRON_LEGGINGS = register("iron_leggings", armor(EquipmentSlot.LEGS));
    public static final Item IRON_BOOTS = register("iron_boots", armor(EquipmentSlot.FEET));
    public static final Item ELYTRA = register("elytra", new Item(DataComponentMap.builder().set(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.CHEST).setAsset(EquipmentAssets.ELYTRA).build()).build(), ItemUseAnimation.NONE));
    public static final Item SHIELD = register("shield", new Item(DataComponentMap.builder().build(), ItemUseAnimation.BLOCK));

    private static Item armor(EquipmentSlot slot) {
        return new Item(DataComponentMap.builder().set(DataComponents.EQUIPPABLE, Equippable.builder(slot).setAsset(EquipmentAssets.IRON).build()).build(), ItemUseAnimation.NONE);
    }
    private static Item register(String id, Item item) { item.holder = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), item); return item; }
    private Items() {}
}
