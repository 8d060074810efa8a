// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** A kind of block: the properties its states have and whether it fills its whole cube. Registered by {@link Blocks}. */
public class Block {
    private final StateDefinition stateDefinition;
    private final BlockState defaultState;
    private final boolean solidRender;

    public Block(List<Property<?>> properties, boolean solidRender) {
        stateDefinition = new StateDefinition(properties);
        this.solidRender = solidRender;
        defaultState = new BlockState(this, Map.of());
    }
    public StateDefinition getStateDefinition() { return stateDefinition; }
    public BlockState defaultBlockState() { return defaultState; }
    /** Whether the block's faces hide what is behind them. */
    public boolean solidRender() { return solidRender; }
}
