// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.item.equipment;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only the iron and elytra keys exist here.
 */
public final class EquipmentAssets {
    public static final ResourceKey<EquipmentAsset> IRON = new ResourceKey<>(Identifier.withDefaultNamespace("equipment_asset"), Identifier.withDefaultNamespace("iron"));
    public static final ResourceKey<EquipmentAsset> ELYTRA = new ResourceKey<>(Identifier.withDefaultNamespace("equipment_asset"), Identifier.withDefaultNamespace("elytra"));
    private EquipmentAssets() {}
}
