// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Draws the frame behind a tooltip: a dark box 3 pixels larger than the text area on each side. */
public final class TooltipRenderUtil {
    private TooltipRenderUtil() {}
    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height, Identifier style) {
        graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0100010);
    }
}
