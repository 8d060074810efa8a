// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The player's own inventory. */
public class InventoryScreen extends AbstractContainerScreen<Player> {
    public InventoryScreen(Player player) { super(Component.literal("Crafting")); }
}
