// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The corner notifications; the game shows none of its own here. */
public class ToastManager {
    public void extractRenderState(GuiGraphicsExtractor graphics) {}
}
