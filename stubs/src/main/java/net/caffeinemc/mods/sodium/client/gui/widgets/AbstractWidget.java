// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.gui.widgets;

import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A Sodium options widget: a rectangle that draws with plain fills, borders and strings. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected final Dim2i dim;
    protected boolean hovered;
    private boolean focused;

    protected AbstractWidget(Dim2i dim) { this.dim = dim; }

    public int getX() { return dim.x(); }
    public int getY() { return dim.y(); }
    public int getWidth() { return dim.width(); }
    public int getHeight() { return dim.height(); }
    public int getCenterX() { return dim.x() + dim.width() / 2; }
    public int getCenterY() { return dim.y() + dim.height() / 2; }
    public boolean isHovered() { return hovered; }
    @Override public boolean isMouseOver(double x, double y) { return x >= getX() && y >= getY() && x < getX() + getWidth() && y < getY() + getHeight(); }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }

    protected void drawRect(GuiGraphicsExtractor graphics, int x, int y, int right, int bottom, int color) { graphics.fill(x, y, right, bottom, color); }
    protected void drawBorder(GuiGraphicsExtractor graphics, int x, int y, int right, int bottom, int color) {
        graphics.fill(x, y, right, y + 1, color);
        graphics.fill(x, bottom - 1, right, bottom, color);
        graphics.fill(x, y, x + 1, bottom, color);
        graphics.fill(right - 1, y, right, bottom, color);
    }
    protected void drawString(GuiGraphicsExtractor graphics, String text, int x, int y, int color) { graphics.text(Minecraft.getInstance().font, text, x, y, color, true); }
    protected void drawString(GuiGraphicsExtractor graphics, Component text, int x, int y, int color) { graphics.text(Minecraft.getInstance().font, text, x, y, color, true); }
    protected void drawCenteredString(GuiGraphicsExtractor graphics, Component text, int x, int y, int color) { graphics.centeredText(Minecraft.getInstance().font, text, x, y, color); }
}
