// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.shapes.VoxelShape;

/** Draws shape outlines; nothing is drawn here. */
public class ShapeRenderer {
    public static void renderShape(PoseStack pose, VertexConsumer out, VoxelShape shape, double x, double y, double z, int color, float width) { }
}
