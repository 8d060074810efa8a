// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A widget pressed by a click or by Enter/Space while focused; draws its frame sprite, then its contents. */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress(InputWithModifiers input);
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }
    @Override public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused() || !event.isSelection()) return false;
        onPress(event);
        return true;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        String sprite = !active ? "widget/button_disabled" : isHovered() || isFocused() ? "widget/button_highlighted" : "widget/button";
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace(sprite), getX(), getY(), getWidth(), getHeight());
        extractContents(graphics, mouseX, mouseY, delta);
    }
    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);
}
