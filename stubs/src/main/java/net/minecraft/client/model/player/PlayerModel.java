// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** A humanoid with the outer skin layer on body, arms and legs; slim models have narrow arms. */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart jacket, leftSleeve, rightSleeve, leftPants, rightPants;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        jacket = body.getChild("jacket");
        leftSleeve = leftArm.getChild("left_sleeve");
        rightSleeve = rightArm.getChild("right_sleeve");
        leftPants = leftLeg.getChild("left_pants");
        rightPants = rightLeg.getChild("right_pants");
    }

    /**
     * The deformation and slim arguments are ignored and every bone is left empty. In Minecraft
     * they inflate the outer layer and make slim arms three pixels wide.
     */
    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        MeshDefinition mesh = humanoidMesh();
        PartDefinition root = mesh.getRoot();
        bone(root.getChild("body"), "jacket");
        bone(root.getChild("left_arm"), "left_sleeve");
        bone(root.getChild("right_arm"), "right_sleeve");
        bone(root.getChild("left_leg"), "left_pants");
        bone(root.getChild("right_leg"), "right_pants");
        return mesh;
    }
}
