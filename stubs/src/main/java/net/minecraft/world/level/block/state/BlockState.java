// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with a value for each of its properties. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;
    public BlockState(Block block, Map<Property<?>, Object> values) { this.block = block; this.values = Map.copyOf(values); }
    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isSolidRender() { return block.solidRender(); }
    @SuppressWarnings("unchecked") public <T> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) values.get(property);
    }
}
