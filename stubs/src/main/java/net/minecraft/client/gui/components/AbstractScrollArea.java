// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A widget whose content may be taller than it is. The wheel scrolls 10 pixels a notch; its 6 pixel wide scrollbar
 * can be dragged.
 */
public abstract class AbstractScrollArea extends AbstractWidget {
    private double scrollAmount;
    private boolean scrolling;

    public AbstractScrollArea(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    protected abstract int contentHeight();
    public int maxScrollAmount() { return Math.max(0, contentHeight() - getHeight()); }
    public double scrollAmount() { return scrollAmount; }
    public void setScrollAmount(double amount) { scrollAmount = Math.clamp(amount, 0, maxScrollAmount()); }
    protected abstract int scrollBarX();
    /**
     * Unlike Minecraft, which also caps the scroller at the area height minus 8, this stub only
     * sets the 32 pixel floor, so an area under 32 pixels tall gets a scroller taller than its
     * track.
     */
    private int scrollerHeight() { return Math.max(32, getHeight() * getHeight() / Math.max(1, contentHeight())); }
    private int scrollerY() { return maxScrollAmount() == 0 ? getY() : getY() + (int) (scrollAmount * (getHeight() - scrollerHeight()) / maxScrollAmount()); }

    protected boolean updateScrolling(MouseButtonEvent event) {
        scrolling = maxScrollAmount() > 0 && event.button() == 0 && event.x() >= scrollBarX() && event.x() < scrollBarX() + 6 && event.y() >= getY() && event.y() < getBottom();
        return scrolling;
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - vertical * 10);
        return true;
    }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (scrolling) {
            int travel = getHeight() - scrollerHeight();
            setScrollAmount(scrollAmount + dy * Math.max(1, maxScrollAmount()) / Math.max(1, travel));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }
    @Override public void onRelease(MouseButtonEvent event) { scrolling = false; }

    protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (maxScrollAmount() == 0) return;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("widget/scroller_background"), scrollBarX(), getY(), 6, getHeight());
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("widget/scroller"), scrollBarX(), scrollerY(), 6, scrollerHeight());
    }
}
