/*
 * Hooks the item entity renderer in two places. After vanilla fills the render state,
 * ItemPhysics.extract adds data from the entity to that state. At the start of submit, when
 * PixoClient.on reports "item_physics" on, ItemPhysics.submit draws the item from that state and
 * the vanilla submit is cancelled. When it reports off, vanilla draws as usual.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.ItemPhysics;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntityRenderer.class)
public class ItemPhysicsMixin {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;F)V",
            at = @At("TAIL"))
    private void motion(ItemEntity entity, ItemEntityRenderState state, float delta, CallbackInfo ci) {
        // Runs at TAIL so every vanilla state field is already set. It runs whether or not the
        // feature is on, so the state is ready as soon as the feature is switched on.
        ItemPhysics.extract(entity, state);
    }

    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"), cancellable = true)
    private void physics(ItemEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        if (!PixoClient.on("item_physics")) return;
        ItemPhysics.submit(state, pose, collector);
        ci.cancel();
    }
}
