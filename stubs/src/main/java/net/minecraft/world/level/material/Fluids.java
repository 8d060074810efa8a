// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.material;

import java.util.Set;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of());
    private Fluids() {}
}
