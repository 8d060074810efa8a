// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model.geom.builders;

import java.util.List;

import net.minecraft.client.model.geom.PartPose;

/** A model's bone tree before it is baked. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(List.of(), PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));

    public PartDefinition getRoot() { return root; }
}
