/*
 * Carries a tint from a ShieldStatus.Argument into the model part submissions of
 * ShieldSpecialRenderer.submit. The wrapper pushes the argument's tint, or -1 when the data is not
 * one, and then runs the original method on ShieldStatus.unwrap(data). Inside that call, each
 * submitModelPart has its argument at index 8 (the int after the two booleans) replaced through
 * ShieldStatus.tint. The pushed value is in place while that happens.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import eu.velredex.client.shield.ShieldStatus;

import net.minecraft.client.renderer.special.ShieldSpecialRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.core.component.DataComponentMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/** Tints the shield model parts with the colour carried by a wrapped ShieldStatus argument. */
@Mixin(ShieldSpecialRenderer.class)
public class ShieldStatusTintMixin {
    @WrapMethod(method = "submit(Lnet/minecraft/core/component/DataComponentMap;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IIZI)V")
    private void status(DataComponentMap data, ItemDisplayContext context,
                        PoseStack pose, SubmitNodeCollector collector, int light,
                        int overlay, boolean foil, int outline,
                        Operation<Void> render) {
        // The value push returns is handed back to pop, so a nested submit restores the outer
        // value instead of resetting it.
        int previous = ShieldStatus.push(data instanceof ShieldStatus.Argument argument ? argument.tint() : -1);
        try {
            render.call(ShieldStatus.unwrap(data), context, pose, collector, light, overlay, foil, outline);
        } finally {
            // Runs even if rendering throws, so one shield's pushed value cannot stay in place for
            // later draws.
            ShieldStatus.pop(previous);
        }
    }

    @ModifyArgs(method = "submit(Lnet/minecraft/core/component/DataComponentMap;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IIZI)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModelPart(Lnet/minecraft/client/model/geom/ModelPart;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IILnet/minecraft/client/renderer/texture/TextureAtlasSprite;ZZILnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;I)V"))
    private void parts(Args args) {
        args.set(8, ShieldStatus.tint((Integer) args.get(8)));
    }
}
