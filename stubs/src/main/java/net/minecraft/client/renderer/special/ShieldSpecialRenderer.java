// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

/** Draws shields: the plate and the handle with the shield's texture. */
public class ShieldSpecialRenderer {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("shield");
    private final ModelPart plate = new ModelPart(List.of(), Map.of()), handle = new ModelPart(List.of(), Map.of());

    public void submit(DataComponentMap components, PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
                       boolean foil, int outline) {
        submit(components, ItemDisplayContext.NONE, pose, collector, light, overlay, foil, outline);
    }

    /** The same with the display context, as 1.21.11 has it (003's ShieldStatusTintMixin targets this form). */
    public void submit(DataComponentMap components, ItemDisplayContext context, PoseStack pose, SubmitNodeCollector collector,
                       int light, int overlay, boolean foil, int outline) {
        RenderType type = RenderTypes.entitySolid(TEXTURE);
        collector.submitModelPart(plate, pose, type, light, overlay, null, false, foil, -1, null, outline);
        collector.submitModelPart(handle, pose, type, light, overlay, null, false, foil, -1, null, outline);
    }
}
