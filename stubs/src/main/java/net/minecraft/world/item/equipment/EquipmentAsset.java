// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.item.equipment;

/** The look of a set of worn equipment; only its key is used. */
public interface EquipmentAsset {
}
