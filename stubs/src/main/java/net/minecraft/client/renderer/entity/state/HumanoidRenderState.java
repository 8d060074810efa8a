// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

/** Render state of a humanoid: worn equipment and the elytra's angles. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public ItemStack headEquipment = ItemStack.EMPTY, chestEquipment = ItemStack.EMPTY,
            legsEquipment = ItemStack.EMPTY, feetEquipment = ItemStack.EMPTY;
    public float elytraRotX, elytraRotZ;
}
