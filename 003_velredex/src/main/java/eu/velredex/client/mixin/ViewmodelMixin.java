/*
 * Wraps two first-person hand render methods to move the hand model. The first lowers the whole
 * hand by the freelook drop amount from PixoClient. The second, when the "viewmodel" setting is
 * on, applies per-hand offsets, rotations and scale read from settings prefixed "main_" or "off_".
 * Each calls method_22903 before its changes and method_22909 in a finally block, so the pair
 * stays matched even if the wrapped call throws.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import eu.velredex.client.PixoClient;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_759.class)
public class ViewmodelMixin {
    @WrapMethod(method = "method_22976")
    private void returnFromFreelook(
            float tick, class_4587 poseStack, class_11659 bufferSource, class_746 player,
            int light, Operation<Void> original) {
        float amount = PixoClient.freelookHandDrop();
        // A drop of zero or less takes the plain path, with no extra pose stack calls.
        if (amount <= 0.0F) {
            original.call(tick, poseStack, bufferSource, player, light);
            return;
        }

        poseStack.method_22903();
        try {
            // Moves on the Y axis only; for example, a drop of 0.3 shifts the hand down by 0.3.
            poseStack.method_46416(0.0F, -amount, 0.0F);
            original.call(tick, poseStack, bufferSource, player, light);
        } finally {
            poseStack.method_22909();
        }
    }

    @WrapMethod(method = "method_3228")
    private void hand(
            class_742 player, float tick, float pitch, class_1268 hand, float swingProgress,
            class_1799 item, float equipProgress, class_4587 poseStack,
            class_11659 bufferSource, int light, Operation<Void> original) {
        // With the setting off, the call passes through untouched.
        if (!PixoClient.on("viewmodel")) {
            original.call(player, tick, pitch, hand, swingProgress, item, equipProgress, poseStack,
                    bufferSource, light);
            return;
        }

        // Only field_5808 maps to "main_"; any other hand reads the "off_" keys and uses the
        // opposite of method_6068's arm.
        String side = hand == class_1268.field_5808 ? "main_" : "off_";
        class_1306 arm = hand == class_1268.field_5808 ? player.method_6068() : player.method_6068().method_5928();
        // direction is 1 for the field_6183 arm and -1 otherwise, mirroring the pivot offset on X.
        float direction = arm == class_1306.field_6183 ? 1.0F : -1.0F;
        poseStack.method_22903();
        try {
            // The configured offsets are applied first, outside the pivot moves, so they shift the
            // hand without being rotated or scaled.
            poseStack.method_22904(PixoClient.number("viewmodel", side + "x"),
                    PixoClient.number("viewmodel", side + "y"),
                    PixoClient.number("viewmodel", side + "z"));
            // rotate and scale around the hand's resting position
            poseStack.method_46416(direction * 0.56F, -0.52F, -0.72F);
            // Rotations apply in pitch, yaw, roll order; since rotations do not commute,
            // reordering these lines changes the result.
            poseStack.method_22907(class_7833.field_40714.rotationDegrees((float) PixoClient.number("viewmodel", side + "pitch")));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees((float) PixoClient.number("viewmodel", side + "yaw")));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees((float) PixoClient.number("viewmodel", side + "roll")));
            float scale = (float) PixoClient.number("viewmodel", side + "scale");
            poseStack.method_22905(scale, scale, scale);
            // This is the exact inverse of the earlier move, so with scale 1 and all angles 0 the
            // two moves cancel and only the offsets remain.
            poseStack.method_46416(-direction * 0.56F, 0.52F, 0.72F);
            original.call(player, tick, pitch, hand, swingProgress, item, equipProgress,
                    poseStack, bufferSource, light);
        } finally {
            poseStack.method_22909();
        }
    }

}
