// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/** A kind of entity with its box size. */
public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(0.25F, 0.25F));
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(0.6F, 1.8F));

    final float width, height;
    private EntityType(float width, float height) { this.width = width; this.height = height; }
    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) { BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), type); return type; }
}
