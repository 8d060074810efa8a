// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.gui.widgets;

import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A page tab of the options screen: a box with its label centred; a click runs its action. */
public class CenteredFlatWidget extends AbstractWidget {
    private final Component label;
    private final Runnable action;
    private boolean selected;

    public CenteredFlatWidget(Dim2i dim, Component label, Runnable action) { super(dim); this.label = label; this.action = action; }

    public void setSelected(boolean selected) { this.selected = selected; }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        hovered = isMouseOver(mouseX, mouseY);
        drawRect(graphics, getX(), getY(), getX() + getWidth(), getY() + getHeight(), selected ? 0x90000000 : hovered ? 0x60000000 : 0x40000000);
        drawCenteredString(graphics, label, getCenterX(), getCenterY() - 4, 0xFFFFFFFF);
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        action.run();
        return true;
    }
}
