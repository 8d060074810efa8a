// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Abstract in this stub; Minecraft's ArmorStand is a concrete class.
 */
public abstract class ArmorStand extends LivingEntity {
    protected ArmorStand(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
}
