// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A button that flips a ticked state when pressed. */
public class Checkbox extends AbstractButton {
    private boolean selected;
    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) { super(x, y, width, height, message); this.selected = selected; }
    @Override public void onPress(InputWithModifiers input) { selected = !selected; }
    @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}
}
