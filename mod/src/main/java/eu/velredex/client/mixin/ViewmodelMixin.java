/*
 * Wraps first-person hand rendering to move and reshape held items. The whole renderHandsWithItems
 * pass is lowered by the freelook hand drop. When the viewmodel feature is on, each
 * renderArmWithItem call gets a per-hand offset, rotation and scale from settings keyed "main_" or
 * "off_". Each change is made inside a pushed pose that is popped in finally, so it can't leak
 * into later rendering even if the original throws.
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
    @WrapMethod(method = "renderHandsWithItems")
    private void returnFromFreelook(float partialTicks, PoseStack pose, SubmitNodeCollector collector,
                                    LocalPlayer player, int packedLight, Operation<Void> original) {
        float drop = PixoClient.freelookHandDrop();
        // A drop of zero or less leaves the pose untouched and pushes nothing.
        if (drop <= 0.0F) {
            original.call(partialTicks, pose, collector, player, packedLight);
            return;
        }
        pose.pushPose();
        try {
            pose.translate(0.0F, -drop, 0.0F);
            original.call(partialTicks, pose, collector, player, packedLight);
        } finally {
            pose.popPose();
        }
    }

    @WrapMethod(method = "renderArmWithItem")
    private void hand(AbstractClientPlayer player, float frameTime, float pitch, InteractionHand hand,
                      float swing, ItemStack stack, float equip, PoseStack pose,
                      SubmitNodeCollector collector, int light, Operation<Void> original) {
        if (!PixoClient.on("viewmodel")) {
            original.call(player, frameTime, pitch, hand, swing, stack, equip, pose, collector, light);
            return;
        }
        // The prefix picks setting names such as "main_x" or "off_scale".
        String key = hand == InteractionHand.MAIN_HAND ? "main_" : "off_";
        // The off hand sits on the opposite arm, so for a left-handed main arm the main hand
        // renders on the left.
        HumanoidArm side = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        float side_x = side == HumanoidArm.RIGHT ? 0.56f : -0.56f;
        pose.pushPose();
        try {
            pose.translate(PixoClient.number("viewmodel", key + "x"),
                           PixoClient.number("viewmodel", key + "y"),
                           PixoClient.number("viewmodel", key + "z"));
            // Moving to the pivot (±0.56, -0.52, -0.72), rotating and scaling, then moving back
            // makes the rotation and scale act around that point near the hand, not around the
            // camera. A scale of 1 and zero angles leave only the offsets.
            pose.translate(side_x, -0.52f, -0.72f);
            pose.mulPose(Axis.XP.rotationDegrees((float) PixoClient.number("viewmodel", key + "pitch")));
            pose.mulPose(Axis.YP.rotationDegrees((float) PixoClient.number("viewmodel", key + "yaw")));
            pose.mulPose(Axis.ZP.rotationDegrees((float) PixoClient.number("viewmodel", key + "roll")));
            float scale = (float) PixoClient.number("viewmodel", key + "scale");
            pose.scale(scale, scale, scale);
            pose.translate(-side_x, 0.52f, 0.72f);
            original.call(player, frameTime, pitch, hand, swing, stack, equip, pose, collector, light);
        } finally {
            pose.popPose();
        }
    }
}
