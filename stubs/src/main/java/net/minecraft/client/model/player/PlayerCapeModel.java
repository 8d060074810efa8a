// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The humanoid bones with a cape hanging from the body. */
public class PlayerCapeModel extends HumanoidModel<AvatarRenderState> {
    private final ModelPart cape;

    public PlayerCapeModel(ModelPart root) {
        super(root);
        cape = body.getChild("cape");
    }

    public static LayerDefinition createCapeLayer() {
        MeshDefinition mesh = humanoidMesh();
        bone(mesh.getRoot().getChild("body"), "cape");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(AvatarRenderState state) { super.setupAnim(state); }
}
