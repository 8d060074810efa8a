// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Identifier.withDefaultNamespace("block"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Identifier.withDefaultNamespace("entity_type"));
    public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("item"));

    private BuiltInRegistries() {}
}
