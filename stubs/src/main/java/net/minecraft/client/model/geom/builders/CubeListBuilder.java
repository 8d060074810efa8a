// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/** Collects the boxes of one part; each box takes the texture offset set before it. */
public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u, v;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int u, int v) { this.u = u; this.v = v; return this; }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, Set<Direction> faces) {
        cubes.add(new ModelPart.Cube(u, v, x, y, z, x + width, y + height, z + depth, Set.copyOf(faces)));
        return this;
    }

    List<ModelPart.Cube> cubes() { return cubes; }
}
