// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** Head, body, two arms and two legs, each a named child of the root. */
public class HumanoidModel<S extends HumanoidRenderState> extends Model<S> {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root, RenderTypes::entityCutout);
        head = root.getChild("head");
        hat = head.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /** Poses the body for the state; no walk or swing is animated here, so it keeps its initial pose. */
    @Override public void setupAnim(S state) { super.setupAnim(state); }

    /** The six humanoid bones (the hat under the head), all at the origin. */
    protected static MeshDefinition humanoidMesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        bone(bone(root, "head"), "hat");
        for (String name : new String[]{"body", "right_arm", "left_arm", "right_leg", "left_leg"}) bone(root, name);
        return mesh;
    }

    /** Adds an empty bone at its parent's origin. */
    protected static PartDefinition bone(PartDefinition parent, String name) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
    }
}
