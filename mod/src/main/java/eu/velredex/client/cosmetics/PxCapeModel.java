/*
 * Builds a cape model from the standard player mesh by clearing the root and attaching one 10 by
 * 16 by 1 pixel box under body. The north face, the south face and the rim faces each read from
 * their own texture offset on a 64 by 32 texture.
 */
package eu.velredex.client.cosmetics;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.model.player.PlayerCapeModel;

public final class PxCapeModel {
    public static PlayerCapeModel create() {
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, false);
        PartDefinition body = mesh.getRoot().clearRecursively().getChild("body");
        // The same box is added three times, and each copy emits only its listed faces with its
        // own texture origin: 11 for north, -11 for south and 0 for the four edges.
        CubeListBuilder faces = CubeListBuilder.create()
                .texOffs(11, 0).addBox(-5f, 0f, -1f, 10f, 16f, 1f, Set.of(Direction.NORTH))
                .texOffs(-11, 0).addBox(-5f, 0f, -1f, 10f, 16f, 1f, Set.of(Direction.SOUTH))
                .texOffs(0, 0).addBox(-5f, 0f, -1f, 10f, 16f, 1f,
                        Set.of(Direction.UP, Direction.DOWN, Direction.WEST, Direction.EAST));
        // The cape is placed 2 pixels along z from the body pivot and rotated by π around Y.
        body.addOrReplaceChild("cape", faces, PartPose.offsetAndRotation(0, 0, 2f, 0, (float) Math.PI, 0));
        // 64 by 32 is the texture size in which the texOffs values above are measured.
        return new PlayerCapeModel(LayerDefinition.create(mesh, 64, 32).bakeRoot());
    }

    private PxCapeModel() {
    }
}
