/*
 * Builds a one-item stack of the given item that renders as iron armor in the given slot, for
 * previews. The equippable component is placed in the base component map and set again on the
 * stack, and the item model is pinned to the item's own registry key.
 */
package eu.velredex.client.armor;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

public final class ArmorPreviewEquipment {
    public static ItemStack iron(Item item, EquipmentSlot slot) {
        DataComponentMap components = DataComponentMap.builder()
                .set(DataComponents.EQUIPPABLE, Equippable.builder(slot).setAsset(EquipmentAssets.IRON).build())
                .build();
        ItemStack stack = new ItemStack(item.builtInRegistryHolder(), 1, new PatchedDataComponentMap(components));
        // Setting the same equippable through the stack puts it in the patch as well as in the
        // base map.
        stack.set(DataComponents.EQUIPPABLE, Equippable.builder(slot).setAsset(EquipmentAssets.IRON).build());
        stack.set(DataComponents.ITEM_MODEL, BuiltInRegistries.ITEM.getKey(item));
        return stack;
    }

    private ArmorPreviewEquipment() {
    }
}
