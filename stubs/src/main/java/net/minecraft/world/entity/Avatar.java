// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity shaped like a player. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
}
