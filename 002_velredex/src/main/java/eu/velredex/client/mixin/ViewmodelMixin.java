/*
 * Wraps first-person hand rendering. When freelook reports a hand drop, the whole hands pass is
 * shifted down. When the viewmodel option is on, each arm is offset, rotated and scaled from
 * config values chosen per hand. Both wrappers push the pose before changing it and pop it in
 * finally, so the caller's pose is restored even if the wrapped render throws.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import eu.velredex.client.PixoClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemInHandRenderer.class)
public class ViewmodelMixin {
    @WrapMethod(method = "submitHandsWithItems")
    private void returnFromFreelook(float partialTicks,
                                    PoseStack poseStack,
                                    SubmitNodeCollector collector,
                                    LocalPlayer player,
                                    int lightCoords,
                                    Operation<Void> original) {
        float drop = PixoClient.freelookHandDrop();
        // Zero or a negative drop means no shift, and the original runs without touching the pose
        // stack.
        if (drop <= 0) {
            original.call(partialTicks, poseStack, collector, player, lightCoords);
            return;
        }
        poseStack.pushPose();
        try {
            // Moving down along Y lowers every hand and item the wrapped call draws.
            poseStack.translate(0, -drop, 0);
            original.call(partialTicks, poseStack, collector, player, lightCoords);
        } finally {
            poseStack.popPose();
        }
    }

    @WrapMethod(method = "submitArmWithItem")
    private void hand(AbstractClientPlayer player,
                      float frame,
                      float pitch,
                      InteractionHand hand,
                      float swing,
                      ItemStack item,
                      float equip,
                      PoseStack poseStack,
                      SubmitNodeCollector collector,
                      int lightCoords,
                      Operation<Void> original) {
        // With the option off, the arm renders exactly as vanilla does, with no pose change.
        if (!PixoClient.on("viewmodel")) {
            original.call(player, frame, pitch, hand, swing, item, equip, poseStack, collector, lightCoords);
            return;
        }
        // The prefix selects this hand's config keys, such as main_x or off_pitch.
        String side = hand == InteractionHand.MAIN_HAND ? "main_" : "off_";
        // The off hand uses the arm opposite the main arm, so a player whose main arm is left has
        // the main hand on the left.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        // Signed X of the pivot used below: +0.56 for a right arm, -0.56 for a left arm.
        float authentic = arm == HumanoidArm.RIGHT ? .56f : -.56f;
        poseStack.pushPose();
        try {
            poseStack.translate(PixoClient.number("viewmodel", side + "x"),
                    PixoClient.number("viewmodel", side + "y"),
                    PixoClient.number("viewmodel", side + "z"));
            poseStack.translate(authentic, -.52f, -.72f);
            // Rotations compose in pitch, yaw, roll order about X, Y and Z. Reordering them
            // changes the final orientation.
            poseStack.mulPose(Axis.XP.rotationDegrees((float) PixoClient.number("viewmodel", side + "pitch")));
            poseStack.mulPose(Axis.YP.rotationDegrees((float) PixoClient.number("viewmodel", side + "yaw")));
            poseStack.mulPose(Axis.ZP.rotationDegrees((float) PixoClient.number("viewmodel", side + "roll")));
            float scale = (float) PixoClient.number("viewmodel", side + "scale");
            poseStack.scale(scale, scale, scale);
            poseStack.translate(-authentic, .52f, .72f);
            original.call(player, frame, pitch, hand, swing, item, equip, poseStack, collector, lightCoords);
        } finally {
            poseStack.popPose();
        }
    }
}
