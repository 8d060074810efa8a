// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources.model;

/** How worn equipment is drawn. */
public class EquipmentClientInfo {
    /** Which model layer an equipment texture belongs to. */
    public enum LayerType { HUMANOID, WINGS }
}
