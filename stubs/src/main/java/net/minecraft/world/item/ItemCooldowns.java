// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Items on cooldown, each with the share of its cooldown still to run. */
public class ItemCooldowns {
    private final Map<Item, Float> remaining = new HashMap<>();
    public float getCooldownPercent(ItemStack stack, float partialTick) { return remaining.getOrDefault(stack.getItem(), 0F); }
    public void set(Item item, float share) { if (share <= 0F) remaining.remove(item); else remaining.put(item, Math.min(1F, share)); }
}
