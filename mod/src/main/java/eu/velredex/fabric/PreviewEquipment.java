/*
 * Builds one elytra item stack for a preview that has no world. The stack gets two components set
 * directly: an equippable chest component using the elytra asset, and the elytra's item model.
 */
package eu.velredex.fabric;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

/** Elytra stack for the world-less Locker preview; components are set explicitly, as in ArmorPreviewEquipment. */
public final class PreviewEquipment {
    /**
     * Equippable is set twice, once in the component map the stack starts from and again on the
     * stack itself. The item model id is the elytra's key in the built-in item registry.
     */
    public static ItemStack elytra() {
        Equippable wings = Equippable.builder(EquipmentSlot.CHEST).setAsset(EquipmentAssets.ELYTRA).build();
        ItemStack stack = new ItemStack(Items.ELYTRA.builtInRegistryHolder(), 1, new PatchedDataComponentMap(DataComponentMap.builder().set(DataComponents.EQUIPPABLE, wings).build()));
        stack.set(DataComponents.EQUIPPABLE, wings);
        stack.set(DataComponents.ITEM_MODEL, BuiltInRegistries.ITEM.getKey(Items.ELYTRA));
        return stack;
    }

    private PreviewEquipment() {}
}
