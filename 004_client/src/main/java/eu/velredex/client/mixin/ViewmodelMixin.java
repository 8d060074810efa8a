/*
 * Adjusts the first-person hands by wrapping two renderer methods that share the PoseStack. One
 * wrapper lowers everything submitHandsWithItems draws by the freelook drop. The other applies,
 * per hand, user offsets, rotations and scale read from the viewmodel settings. Each pushes before
 * changing the pose and pops in a finally block, keeping the stack balanced even if the wrapped
 * call throws.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import eu.velredex.client.PixoClient;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/** Applies Pixo's independent first-person hand transform and the freelook hand drop. */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public class ViewmodelMixin {
    @WrapMethod(method = "submitHandsWithItems")
    private void returnFromFreelook(float tick, PoseStack pose, SubmitNodeCollector nodes,
            PlayerRenderState player, FirstPersonHandsAndItemsRenderState state,
            Operation<Void> original) {
        float drop = PixoClient.freelookHandDrop();
        // A zero or negative drop skips the push and translation entirely.
        if (drop <= 0f) {
            original.call(tick, pose, nodes, player, state);
            return;
        }
        pose.pushPose();
        try {
            // Negative Y moves the hands down by the drop amount.
            pose.translate(0f, -drop, 0f);
            original.call(tick, pose, nodes, player, state);
        } finally {
            pose.popPose();
        }
    }

    @WrapMethod(method = "submitArmWithItem")
    private void hand(PlayerRenderState state, FirstPersonHandsAndItemsRenderState viewState,
            float tick, float pitch, InteractionHand which, float swing, ItemStack item,
            float equip, PoseStack pose, SubmitNodeCollector nodes, int light,
            Operation<Void> original) {
        // The null check guards the mainArm reads below; without avatar state, or with the option
        // off, the hand renders untouched.
        if (state.avatarRenderState == null || !PixoClient.on("viewmodel")) {
            original.call(state, viewState, tick, pitch, which, swing, item, equip, pose, nodes, light);
            return;
        }
        // The prefix picks this hand's setting keys, such as main_x or off_scale.
        String prefix = which == InteractionHand.MAIN_HAND ? "main_" : "off_";
        // The off hand uses the side opposite the main arm, so a left main arm anchors the main
        // hand at -0.56 and the off hand at 0.56.
        HumanoidArm side = which == InteractionHand.MAIN_HAND
                ? state.avatarRenderState.mainArm
                : state.avatarRenderState.mainArm.getOpposite();
        float side2 = side == HumanoidArm.RIGHT ? 0.56f : -0.56f;
        float y = -0.52f;
        float z = -0.72f;
        pose.pushPose();
        try {
            // User offsets are applied before the pivot below, so rotation and scale do not alter
            // them.
            pose.translate(PixoClient.number("viewmodel", prefix + "x"),
                    PixoClient.number("viewmodel", prefix + "y"),
                    PixoClient.number("viewmodel", prefix + "z"));
            // Rotate and scale around the hand's anchor point
            pose.translate(side2, y, z);
            // Rotations compose onto the pose in X, then Y, then Z order, with degrees read from
            // the pitch, yaw and roll settings.
            pose.rotate(Axis.XP.rotationDegrees((float) PixoClient.number("viewmodel", prefix + "pitch")));
            pose.rotate(Axis.YP.rotationDegrees((float) PixoClient.number("viewmodel", prefix + "yaw")));
            pose.rotate(Axis.ZP.rotationDegrees((float) PixoClient.number("viewmodel", prefix + "roll")));
            float scale = (float) PixoClient.number("viewmodel", prefix + "scale");
            // Because of the surrounding pivot, a scale of 2 keeps the anchor point fixed and
            // doubles distances from it.
            pose.scale(scale, scale, scale);
            // Undoing the anchor shift completes the pivot, so a scale of 1 with no rotation
            // leaves the hand where the offsets alone put it.
            pose.translate(-side2, -y, -z);
            original.call(state, viewState, tick, pitch, which, swing, item, equip, pose, nodes, light);
        } finally {
            pose.popPose();
        }
    }
}
