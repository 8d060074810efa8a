// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

/** Draws worn equipment (armor, wings) over a model, one submission per layer of its look. */
public class EquipmentLayerRenderer {
    /** The stand-in keeps no equipment looks: the one layer drawn is the texture given, undyed. */
    public <S> void renderLayers(EquipmentClientInfo.LayerType layerType, ResourceKey<EquipmentAsset> asset, Model<? super S> model, S state,
                                 ItemStack item, PoseStack pose, SubmitNodeCollector collector, int light, Identifier texture, int outlineColor, int order) {
        if (texture == null) return;
        int color = getColorForLayer(new EquipmentClientInfo.Layer(texture), 0);
        if (color != 0) collector.order(order).submitModel(model, state, pose, RenderTypes.entityCutout(texture), light, OverlayTexture.NO_OVERLAY,
                color, null, outlineColor, null);
    }

    /** The tint of a layer: white, as no layer here is dyeable (0 would leave the layer out). */
    private static int getColorForLayer(EquipmentClientInfo.Layer layer, int dyeColor) { return -1; }
}
