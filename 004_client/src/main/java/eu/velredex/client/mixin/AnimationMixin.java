/*
 * Changes first-person held-item rendering while the old_animations feature is on. One injection
 * draws a sword that is in use in a fixed blocking pose, submits the item itself and cancels
 * vanilla's arm-and-item draw for that hand. The other adds transforms inside vanilla's own pose
 * push for eating, drinking and bows. Both compute a side sign, +1 for a right arm and -1 for a
 * left, so the same rotations mirror for the left hand. The extra swing motion runs only when
 * classic() reports the "1.7" era.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import eu.velredex.client.PixoClient;
import eu.velredex.fabric.HandExtras;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class AnimationMixin {
    /**
     * True only when the feature is on and its era text is exactly "1.7"; any other era value
     * takes the non-classic path.
     */
    private static boolean classic() {
        return PixoClient.on("old_animations")
                && PixoClient.text("old_animations", "era").equals("1.7");
    }

    /**
     * Using sqrt(progress) makes root peak early. At progress 0, root and square are both 0, so
     * the two Y turns of side*45 and -side*45 cancel and the pose is unchanged. At 0.25, root =
     * sin(0.5*PI) = 1, giving -20 degrees on Z and -80 on X, while square = sin(0.0625*PI) ≈ 0.195
     * turns the first Y by side*41.1.
     */
    private static void swing(PoseStack pose, float progress, float side) {
        float root = Mth.sin(Mth.sqrt(progress) * Mth.PI);
        float square = Mth.sin(progress * progress * Mth.PI);
        pose.rotate(Axis.YP.rotationDegrees(side * (45.0F - square * 20.0F)));
        pose.rotate(Axis.ZP.rotationDegrees(side * root * -20.0F));
        pose.rotate(Axis.XP.rotationDegrees(root * -80.0F));
        pose.rotate(Axis.YP.rotationDegrees(-side * 45.0F));
    }

    /**
     * Runs before vanilla draws anything for this hand; when every condition holds, the item is
     * drawn here and vanilla's draw is cancelled.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void block(PlayerRenderState player, FirstPersonHandsAndItemsRenderState state,
            float tick, float pitch, InteractionHand hand, float progress, ItemStack stack, float equip,
            PoseStack pose, SubmitNodeCollector buffers, int light, CallbackInfo ci) {
        // Falls back to vanilla unless all of these hold: avatar state present, feature on, block
        // option on, stack tagged as a sword, the hand extras report use, and not scoping.
        if (player.avatarRenderState == null || !PixoClient.on("old_animations")
                || !PixoClient.bool("old_animations", "block")
                || !stack.is(ItemTags.SWORDS) || !((HandExtras) state).pixo$use() || state.isScoping) {
            return;
        }

        // The off hand takes the opposite of the main arm, so a left-handed player's main hand
        // gives side -1.
        boolean right = (hand == InteractionHand.MAIN_HAND ? player.avatarRenderState.mainArm
                : player.avatarRenderState.mainArm.getOpposite()) == HumanoidArm.RIGHT;
        float side = right ? 1.0F : -1.0F;
        pose.pushPose();
        // A larger equip value lowers the item; at equip 1 it sits 0.6 lower than at 0.
        pose.translate(side * 0.56, -0.52 - equip * 0.6, -0.72);
        // With the swing option off or a non-classic era, progress 0 is passed, which cancels to
        // no rotation as traced above.
        swing(pose, classic() && PixoClient.bool("old_animations", "swing") ? progress : 0.0F, side);
        pose.rotate(Axis.YP.rotationDegrees(side * 45.0F));
        // Each rotate, translate and scale applies in the frame left by the previous ones, so
        // reordering these steps changes the final pose.
        pose.scale(0.4F, 0.4F, 0.4F);
        pose.translate(side * -0.5, 0.2, 0.0);
        pose.rotate(Axis.YP.rotationDegrees(side * 30.0F));
        pose.rotate(Axis.XP.rotationDegrees(-80.0F));
        pose.rotate(Axis.YP.rotationDegrees(side * 60.0F));
        pose.translate(0.0, 0.25, 0.125);
        pose.rotate(Axis.YP.rotationDegrees(side * -135.0F));
        pose.rotate(Axis.ZP.rotationDegrees(side * 25.0F));
        pose.scale(1.7F, 1.7F, 1.7F);
        ((HandExtras) state).pixo$item(hand).submit(
                pose,
                buffers,
                light,
                OverlayTexture.NO_OVERLAY,
                0
        );
        // Popping before cancelling keeps the pose stack balanced, because vanilla's own push and
        // pop never run.
        pose.popPose();
        ci.cancel();
    }

    /**
     * Inserted after each pushPose call in submitArmWithItem, so these transforms sit inside
     * vanilla's push and are undone by its pop; nothing is cancelled.
     */
    @Inject(
            method = "submitArmWithItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
                    shift = At.Shift.AFTER
            )
    )
    private void useSwing(PlayerRenderState player, FirstPersonHandsAndItemsRenderState state,
            float tick, float pitch, InteractionHand hand, float progress, ItemStack stack, float equip,
            PoseStack pose, SubmitNodeCollector buffers, int light, CallbackInfo ci) {
        // Acts only on the hand that is currently using an item.
        if (player.avatarRenderState == null || !PixoClient.on("old_animations")
                || !player.avatarRenderState.isUsingItem || player.avatarRenderState.useItemHand != hand) {
            return;
        }

        float side = (hand == InteractionHand.MAIN_HAND ? player.avatarRenderState.mainArm
                : player.avatarRenderState.mainArm.getOpposite()) == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Eating and drinking get the classic swing only in the 1.7 era, but always a small drop
        // of equip * 0.1.
        if (PixoClient.bool("old_animations", "eat") && (stack.getUseAnimation() == ItemUseAnimation.EAT
                || stack.getUseAnimation() == ItemUseAnimation.DRINK)) {
            if (classic()) {
                swing(pose, progress, side);
            }
            pose.translate(0.0, -equip * 0.1, 0.0);
        }

        if (PixoClient.bool("old_animations", "bow") && stack.getItem() instanceof BowItem) {
            // The bow turns -5 degrees only in the classic era; the sideways and upward shift
            // applies in every era.
            pose.rotate(Axis.YP.rotationDegrees(side * (classic() ? -5 : 0)));
            pose.translate(side * -0.1, 0.1, 0.0);
            if (classic()) {
                swing(pose, progress, side);
            }
        }
    }
}
