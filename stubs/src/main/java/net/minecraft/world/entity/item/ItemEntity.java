// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item lying in the level. */
public class ItemEntity extends Entity {
    private final ItemStack item;
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) { super(EntityType.ITEM, level); this.item = item; setPos(x, y, z); }
    public ItemStack getItem() { return item; }
    /** The turn (radians) of a dropped item: one radian a second from its own starting angle. */
    public static float getSpin(float ageInTicks, float bobOffset) { return ageInTicks / 20F + bobOffset; }
}
