// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The player's own inventory. */
public class InventoryScreen extends AbstractContainerScreen<Player> {
    public InventoryScreen(Player player) { super(Component.literal("Crafting")); }

    /** The render state of the entity in the inventory's portrait. */
    public static EntityRenderState extractRenderState(LivingEntity entity) {
        return new EntityRenderDispatcher().extractEntity(entity, 1.0F);
    }
}
