// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The creative inventory. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<Player> {
    public CreativeModeInventoryScreen(Player player) { super(Component.literal("Creative Inventory")); }
}
