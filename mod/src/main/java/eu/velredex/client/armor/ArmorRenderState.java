/*
 * Lets a render state carry the UUID of the player who owns the armor.
 */
package eu.velredex.client.armor;

import java.util.UUID;

public interface ArmorRenderState {
    UUID pixo$armorOwner();

    void pixo$armorOwner(UUID owner);
}
