// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

/** How worn equipment is drawn. */
public class EquipmentClientInfo {
    /** Which model layer an equipment texture belongs to. */
    public enum LayerType { HUMANOID, WINGS }

    /** One texture of a look. */
    public record Layer(Identifier textureId) {}
}
