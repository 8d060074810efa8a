// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec3;

/** A fluid at a place, with its surface height within the block. */
public class FluidState {
    private final Fluid fluid;
    private final float height;
    public FluidState(Fluid fluid, float height) { this.fluid = fluid; this.height = height; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    /**
     * Level and pos are ignored in this stub; Minecraft's height also checks for the same fluid
     * above.
     */
    public float getHeight(LevelReader level, BlockPos pos) { return height; }
    /** Fluids in the stand-in do not flow. */
    public Vec3 getFlow(LevelReader level, BlockPos pos) { return new Vec3(0, 0, 0); }
}
