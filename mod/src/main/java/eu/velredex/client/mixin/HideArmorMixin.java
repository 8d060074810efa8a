/*
 * At the start of each armor layer draw, the injection asks HideArmor for an opacity from the
 * render state, item stack and layer type, and it cancels the layer when the opacity is zero or
 * below. Otherwise the layer colour fetched later in the same call goes through ArmorVisibility
 * with that opacity, so the armor is drawn faded. The instance field carries the value from the
 * head injection to the colour hook and is rewritten on every call, so the two hooks must run in
 * that order within one call.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.armor.ArmorVisibility;
import eu.velredex.client.armor.HideArmor;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hide Armor: worn armor is left out, or drawn faded, for the players the module applies to. */
@Mixin(EquipmentLayerRenderer.class)
public class HideArmorMixin {
    /**
     * Starts fully opaque, so a colour fetched before any head injection is left as it is.
     */
    @Unique private float pixo$opacity = 1.0F;

    @Inject(method = "renderLayers(Lnet/minecraft/client/resources/model/EquipmentClientInfo$LayerType;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/resources/Identifier;II)V",
            at = @At("HEAD"), cancellable = true)
    private void hide(EquipmentClientInfo.LayerType layer, ResourceKey<EquipmentAsset> asset, Model<?> model, Object state, ItemStack stack,
                      PoseStack pose, SubmitNodeCollector collector, int light, Identifier texture, int outline, int order, CallbackInfo ci) {
        pixo$opacity = HideArmor.opacity(state, stack, layer);
        // Cancelling at the head skips the whole layer, colour lookup included.
        if (pixo$opacity <= 0.0F) ci.cancel();
    }

    /**
     * Wraps each layer colour lookup in the call, so every layer the call draws gets the same
     * opacity.
     */
    @ModifyExpressionValue(method = "renderLayers(Lnet/minecraft/client/resources/model/EquipmentClientInfo$LayerType;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/resources/Identifier;II)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/EquipmentLayerRenderer;getColorForLayer(Lnet/minecraft/client/resources/model/EquipmentClientInfo$Layer;I)I"))
    private int fade(int color) { return ArmorVisibility.color(color, pixo$opacity); }
}
