// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws held items; nothing is drawn here. */
public class ItemInHandRenderer {
    private float mainHandHeight;

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack pose,
                           SubmitNodeCollector collector, int light) { }

    /** Each tick: how far the held item is raised after a swap. */
    public void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) mainHandHeight = player.getItemSwapScale(1.0F);
    }

    /** The first-person hands: each hand with its item. */
    public void renderHandsWithItems(float partialTicks, PoseStack pose, SubmitNodeCollector collector, LocalPlayer player, int packedLight) {
        renderArmWithItem(player, partialTicks, player.getXRot(), InteractionHand.MAIN_HAND, 0.0F, player.getMainHandItem(), 1.0F - mainHandHeight, pose, collector, packedLight);
        renderArmWithItem(player, partialTicks, player.getXRot(), InteractionHand.OFF_HAND, 0.0F, player.getOffhandItem(), 0.0F, pose, collector, packedLight);
    }

    private void renderArmWithItem(AbstractClientPlayer player, float frameTime, float pitch, InteractionHand hand, float swing,
                                   ItemStack stack, float equip, PoseStack pose, SubmitNodeCollector collector, int light) {
        pose.pushPose();
        renderItem(player, stack, hand == InteractionHand.MAIN_HAND ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, pose, collector, light);
        pose.popPose();
    }
}
