// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.Vec3;

/** Draws signs and their text; no sign has text here. */
public class AbstractSignRenderer {
    public void extractRenderState(SignBlockEntity blockEntity, SignRenderState state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) { }

    /** Queues a side's lines, each centred on the sign. */
    private void submitSignText(FormattedCharSequence[] lines, PoseStack pose, SubmitNodeCollector collector, int light) {
        Font font = Minecraft.getInstance().font;
        for (int i = 0; i < lines.length; i++)
            collector.submitText(pose, -font.width(lines[i]) / 2.0F, i * 10 - 20, lines[i], false, Font.DisplayMode.NORMAL, light, -1, 0, 0);
    }
}
