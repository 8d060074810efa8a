// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A screen: init(width, height) takes the game's Minecraft and font, sets the size, drops the old widgets and
 * runs init(). Input goes to the children in the order they were added; the one that takes a click gets focus
 * and the following drags, releases, keys and typed characters.
 */
public class Screen {
    private static final Identifier MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_background.png");
    private static final Identifier INWORLD_MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/inworld_menu_background.png");
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public void init(int width, int height) {
        minecraft = Minecraft.getInstance();
        font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }
    protected void init() {}
    public void resize(int width, int height) { this.width = width; this.height = height; repositionElements(); }
    protected void repositionElements() { rebuildWidgets(); }
    protected void rebuildWidgets() { clearWidgets(); setFocused(null); init(); }
    public void added() {}
    public void removed() {}
    public void tick() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.setScreen(null); }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) { renderables.add(widget); children.add(widget); return widget; }
    protected <T extends Renderable> T addRenderableOnly(T renderable) { renderables.add(renderable); return renderable; }
    protected <T extends GuiEventListener> T addWidget(T listener) { children.add(listener); return listener; }
    protected void removeWidget(GuiEventListener listener) {
        children.remove(listener);
        if (listener instanceof Renderable r) renderables.remove(r);
        if (focused == listener) setFocused(null);
    }
    protected void clearWidgets() { children.clear(); renderables.clear(); }
    public List<? extends GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }
    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }
    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    public void mouseMoved(double x, double y) { for (GuiEventListener child : List.copyOf(children)) child.mouseMoved(x, y); }
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) if (child.mouseClicked(event, doubleClick)) {
            setFocused(child);
            if (event.button() == 0) dragging = true;
            return true;
        }
        setFocused(null);
        return false;
    }
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) dragging = false;
        return focused != null && focused.mouseReleased(event);
    }
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dx, dy);
    }
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        for (GuiEventListener child : List.copyOf(children)) if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
        return false;
    }
    /**
     * Escape closes the screen as in the game, but the game's Screen also moves focus between
     * children with Tab and the arrow keys when the focused child does not take the key; this stub
     * has no such navigation.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) { onClose(); return true; }
        return focused != null && focused.keyPressed(event);
    }
    public boolean keyReleased(KeyEvent event) { return focused != null && focused.keyReleased(event); }
    public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }

    /** One frame of the screen: its background, then everything it draws. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics, mouseX, mouseY, delta);
        extractRenderState(graphics, mouseX, mouseY, delta);
    }
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, delta);
    }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (minecraft.level == null) extractPanorama(graphics, delta);
        extractBlurredBackground(graphics);
        extractMenuBackground(graphics);
    }
    protected void extractPanorama(GuiGraphicsExtractor graphics, float delta) {}
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) { graphics.blurBeforeThisStratum(); }
    protected void extractMenuBackground(GuiGraphicsExtractor graphics) { extractMenuBackground(graphics, 0, 0, width, height); }
    protected void extractMenuBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        extractMenuBackgroundTexture(graphics, minecraft.level == null ? MENU_BACKGROUND : INWORLD_MENU_BACKGROUND, x, y, 0, 0, width, height);
    }
    public static void extractMenuBackgroundTexture(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, float u, float v, int width, int height) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, width, height, 32, 32);
    }

    /** Runs a click event of a clicked piece of text; the game itself handles none of the kinds here. */
    protected static void defaultHandleGameClickEvent(ClickEvent event, Minecraft minecraft, Screen screen) {}
}
