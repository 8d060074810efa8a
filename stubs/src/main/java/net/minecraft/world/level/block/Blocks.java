// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block(List.of(), false));
    /**
     * Leaves here have no state properties; the game's leaves vary by distance, persistence and
     * waterlogging.
     */
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new Block(List.of(), false));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new Block(List.of(), false));
    public static final Block LILY_PAD = register("lily_pad", new Block(List.of(), false));

    private static Block register(String id, Block block) { BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block); return block; }
    private Blocks() {}
}
