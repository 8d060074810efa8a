// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;

/** Holds a widget's tooltip (or none) and draws it beside the pointer, wrapped to 170 pixels, over what is below. */
public class WidgetTooltipHolder {
    private Tooltip tooltip;
    public void set(Tooltip tooltip) { this.tooltip = tooltip; }

    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (tooltip == null) return;
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(tooltip.message, 170);
        int width = lines.stream().mapToInt(font::width).max().orElse(0), x = mouseX + 12, y = mouseY - 12;
        graphics.nextStratum();
        TooltipRenderUtil.extractTooltipBackground(graphics, x, y, width, lines.size() * 10, null);
        for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF, true);
    }
}
