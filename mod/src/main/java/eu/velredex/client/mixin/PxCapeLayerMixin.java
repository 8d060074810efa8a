/*
 * Swaps the model used when the cape layer submits a cape whose texture is in the "velredex"
 * namespace, while the vanilla cape transform stays in place. If cape physics is on and the cloth
 * model prepares for the current render state, the cloth model is used. Otherwise, textures the
 * catalog marks for the alternate atlas get the PxCapeModel. Any other texture keeps the vanilla
 * model.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.cosmetics.CapeCatalog;
import eu.velredex.client.cosmetics.ClothCapeModel;
import eu.velredex.client.cosmetics.PxCapeModel;

import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Keeps the 3D cape layout intact, but swaps in the chosen cosmetic atlas.
 */
@Mixin(CapeLayer.class)
public class PxCapeLayerMixin {
    /**
     * Built on first use and then reused by this layer for every later cape, so no model is
     * created per frame.
     */
    @Unique
    private PlayerCapeModel pixo$pxModel;
    @Unique
    private ClothCapeModel pixo$clothModel;

    @ModifyArgs(
        method = "submit",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;III" +
                "Lnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V"
        )
    )
    private void pxAtlas(Args args) {
        // Argument 1 of submitModel is the render state object, which this layer passes as the
        // avatar state.
        var state = (AvatarRenderState) args.get(1);
        var texture = state.skin.cape().texturePath();
        // With cape physics on, Pixo capes use the cloth model once it is prepared.
        if (texture.getNamespace().equals("velredex") && PixoClient.bool("capes", "physics")) {
            if (pixo$clothModel == null) pixo$clothModel = new ClothCapeModel();
            // When prepare returns false, control falls through to the atlas check below rather
            // than drawing nothing.
            if (pixo$clothModel.prepare(state)) {
                args.set(0, pixo$clothModel);
                return;
            }
        }
        if (texture.getNamespace().equals("velredex") && CapeCatalog.alternateAtlas(texture)) {
            if (pixo$pxModel == null) pixo$pxModel = PxCapeModel.create();
            args.set(0, pixo$pxModel);
        }
    }
}
