// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A slider holding a value from 0 to 1. A click or drag sets it from the pointer (the 8 pixel handle travels
 * width - 8); while focused the arrow keys move it by one pixel step. Every change runs applyValue and updateMessage.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;
    protected boolean canChangeValue;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) { super(x, y, width, height, message); this.value = value; }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    protected void setValue(double value) {
        double old = this.value;
        this.value = Math.clamp(value, 0.0, 1.0);
        if (old != this.value) applyValue();
        updateMessage();
    }
    private void setValueFromMouse(MouseButtonEvent event) { setValue((event.x() - (getX() + 4)) / (getWidth() - 8)); }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { setValueFromMouse(event); }
    @Override protected void onDrag(MouseButtonEvent event, double dx, double dy) { setValueFromMouse(event); }
    @Override public void setFocused(boolean focused) { super.setFocused(focused); canChangeValue = focused; }
    @Override public boolean keyPressed(KeyEvent event) {
        if (!canChangeValue || !(event.isLeft() || event.isRight())) return false;
        setValue(value + (event.isLeft() ? -1.0 : 1.0) / (getWidth() - 8));
        return true;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("widget/slider"), getX(), getY(), getWidth(), getHeight(), -1);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace(isHovered() ? "widget/slider_handle_highlighted" : "widget/slider_handle"), getX() + (int) (value * (getWidth() - 8)), getY(), 8, getHeight(), -1);
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
