// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A line of text placed on a screen. */
public class StringWidget extends AbstractWidget {
    private final Font font;
    public StringWidget(int x, int y, int width, int height, Component message, Font font) { super(x, y, width, height, message); this.font = font; }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, getMessage(), getX() + (getWidth() - font.width(getMessage())) / 2, getY() + (getHeight() - font.lineHeight) / 2, 0xFFFFFFFF, true);
    }
    @Override public boolean isMouseOver(double x, double y) { return false; }
}
