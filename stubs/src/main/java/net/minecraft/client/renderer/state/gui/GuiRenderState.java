// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The elements of a GUI frame, in the order they were added. */
public class GuiRenderState {
    private final List<GuiElementRenderState> elements = new ArrayList<>();

    public enum TraverseRange { ALL }

    public void addGuiElement(GuiElementRenderState element) { elements.add(element); }
    /**
     * The range is ignored, unlike Minecraft, which visits elements layer by layer.
     */
    public void forEachElement(Consumer<GuiElementRenderState> action, TraverseRange range) { elements.forEach(action); }
}
