// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A kind of fluid and the tags it carries. */
public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    public Fluid(Set<TagKey<Fluid>> tags) { this.tags = Set.copyOf(tags); }
    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }
    public FluidState defaultFluidState() { return new FluidState(this, 0F); }
}
