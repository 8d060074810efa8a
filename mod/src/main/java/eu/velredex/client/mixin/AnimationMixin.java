/*
 * Recreates older first-person item animations in ItemInHandRenderer while the old_animations
 * feature is on. One hook removes the item-swap dip during tick. A second replaces the whole hand
 * render with a sword-blocking pose while the use key is held. A third offsets the eating,
 * drinking and bow-drawing poses of the hand that is using an item. Setting the era to 1.7 adds
 * the shared swing transform to these poses.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class AnimationMixin {
    @Shadow public abstract void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                                            PoseStack pose, SubmitNodeCollector nodeCollector, int lightCoords);

    /**
     * True only when old_animations is on and its era setting is exactly "1.7"; any other value
     * skips the extra swing transforms.
     */
    private static boolean classic() {
        return PixoClient.on("old_animations") && PixoClient.text("old_animations", "era").equals("1.7");
    }

    /**
     * Applies the swing rotation for a progress from 0 to 1, with side 1 for the right arm and -1
     * for the left to mirror every yaw and roll. At progress 0 both sines are 0, and the first
     * 45-degree yaw is cancelled by the last -45-degree yaw, so the call has no net effect. At
     * 0.25 the square root is 0.5, so root reaches 1 and gives the full -80-degree pitch.
     */
    private static void swing(PoseStack pose, float progress, float side) {
        float root = Mth.sin(Mth.sqrt(progress) * (float) Math.PI);
        float square = Mth.sin(progress * progress * (float) Math.PI);
        pose.mulPose(Axis.YP.rotationDegrees(side * (45.0F - square * 20.0F)));
        pose.mulPose(Axis.ZP.rotationDegrees(side * root * -20.0F));
        pose.mulPose(Axis.XP.rotationDegrees(root * -80.0F));
        pose.mulPose(Axis.YP.rotationDegrees(-side * 45.0F));
    }

    @ModifyExpressionValue(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getItemSwapScale(F)F"))
    private float noCooldownDip(float value) {
        // When the swing option is also set, the value read from getItemSwapScale during tick is
        // replaced by 1.0, so the hand acts as if that scale were always full.
        return PixoClient.on("old_animations") && PixoClient.bool("old_animations", "swing") ? 1.0F : value;
    }

    /**
     * Runs at HEAD and cancels the vanilla render only when the blocking pose applies; in every
     * other case it returns early and vanilla draws the arm as usual.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void block(AbstractClientPlayer player, float tick, float pitch, InteractionHand hand, float progress,
                       ItemStack stack, float equip, PoseStack pose, SubmitNodeCollector nodeCollector, int lightCoords,
                       CallbackInfo ci) {
        // Blocking needs the feature and its block option, a sword-tagged stack, the use key held
        // and no scoping; any failed condition returns before the pose is touched.
        if (!PixoClient.on("old_animations") || !PixoClient.bool("old_animations", "block")
                || !stack.is(ItemTags.SWORDS)
                || !Minecraft.getInstance().options.keyUse.isDown() || player.isScoping()) return;
        // The arm comes from the hand: the main hand uses the player's main arm and the off hand
        // the opposite one, so a right-handed player's off-hand sword gets side -1.
        boolean right = (hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite())
                == HumanoidArm.RIGHT;
        float side = right ? 1.0F : -1.0F;
        // The push and pop around every transform leave the caller's pose stack unchanged, even
        // though the vanilla body is skipped.
        pose.pushPose();
        pose.translate(side * 0.56, -0.52 - equip * 0.6, -0.72);
        // Passing 0 makes swing a no-op, so the swing motion only shows in the 1.7 era with the
        // swing option on.
        swing(pose, classic() && PixoClient.bool("old_animations", "swing") ? progress : 0.0F, side);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45.0F));
        pose.scale(0.4F, 0.4F, 0.4F);
        pose.translate(side * -0.5, 0.2, 0.0);
        pose.mulPose(Axis.YP.rotationDegrees(side * 30.0F));
        pose.mulPose(Axis.XP.rotationDegrees(-80.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * 60.0F));
        pose.translate(0.0, 0.25, 0.125);
        pose.mulPose(Axis.YP.rotationDegrees(side * -135.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(side * 25.0F));
        pose.scale(1.7F, 1.7F, 1.7F);
        renderItem(player, stack, ItemDisplayContext.NONE, pose, nodeCollector, lightCoords);
        pose.popPose();
        // Cancelling after rendering stops vanilla from drawing the same item a second time.
        ci.cancel();
    }

    /**
     * Shifted to just after vanilla's pushPose, so these transforms sit inside that pushed pose
     * and come before the rest of vanilla's transforms for this hand.
     */
    @Inject(method = "renderArmWithItem",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", shift = At.Shift.AFTER))
    private void useSwing(AbstractClientPlayer player, float tick, float pitch, InteractionHand hand, float progress,
                          ItemStack stack, float equip, PoseStack pose, SubmitNodeCollector nodeCollector, int lightCoords,
                          CallbackInfo ci) {
        // Only the hand that is currently using an item is adjusted; the other hand is left alone.
        if (!PixoClient.on("old_animations") || !player.isUsingItem() || player.getUsedItemHand() != hand) return;
        float side = (hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite())
                == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Eating and drinking share one adjustment: a swing in the 1.7 era, then a drop of 0.1 per
        // unit of equip.
        if (PixoClient.bool("old_animations", "eat") && (stack.getUseAnimation() == ItemUseAnimation.EAT
                || stack.getUseAnimation() == ItemUseAnimation.DRINK)) {
            if (classic()) swing(pose, progress, side);
            pose.translate(0.0, -equip * 0.1, 0.0);
        }
        if (PixoClient.bool("old_animations", "bow") && stack.getItem() instanceof BowItem) {
            // In the 1.7 era the bow gets a -5 degree yaw, mirrored for the left hand; in other
            // eras the yaw is 0 and only the offset applies.
            pose.mulPose(Axis.YP.rotationDegrees(side * (classic() ? -5 : 0)));
            pose.translate(side * -0.1, 0.1, 0.0);
            if (classic()) swing(pose, progress, side);
        }
    }
}
