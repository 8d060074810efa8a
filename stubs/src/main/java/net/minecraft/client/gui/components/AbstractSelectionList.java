// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A scrolling list of rows of one height, centred in a row width of 220. A click on a row selects it and passes the
 * click on to the row.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractScrollArea {
    protected final Minecraft minecraft;
    protected final int defaultEntryHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int entryHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.defaultEntryHeight = entryHeight;
    }

    public List<E> children() { return children; }
    protected void addEntry(E entry) { children.add(entry); }
    protected void clearEntries() { children.clear(); selected = null; }
    public E getSelected() { return selected; }
    public void setSelected(E entry) { selected = entry; }

    public void updateSizeAndPosition(int width, int height, int x, int y) { setRectangle(width, height, x, y); setScrollAmount(scrollAmount()); }
    public int getRowWidth() { return 220; }
    public int getRowLeft() { return getX() + getWidth() / 2 - getRowWidth() / 2 + 2; }
    /** The scrollbar sits 6 pixels right of the rows. */
    @Override protected int scrollBarX() { return getRowLeft() + getRowWidth() + 6; }
    protected int getRowTop(int index) { return getY() + 4 - (int) scrollAmount() + index * defaultEntryHeight; }
    @Override protected int contentHeight() { return children.size() * defaultEntryHeight + 4; }

    protected E getEntryAtPosition(double x, double y) {
        int left = getRowLeft(), index = (int) Math.floor((y - getY() - 4 + scrollAmount()) / defaultEntryHeight);
        if (x < left || x >= left + getRowWidth() || y < getY() || y >= getBottom() || index < 0 || index >= children.size()) return null;
        return children.get(index);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        if (updateScrolling(event)) return true;
        E entry = getEntryAtPosition(event.x(), event.y());
        if (entry == null) return false;
        setSelected(entry);
        entry.mouseClicked(event, doubleClick);
        return true;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractListBackground(graphics);
        enableScissor(graphics);
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        for (int i = 0; i < children.size(); i++) {
            E entry = children.get(i);
            int top = getRowTop(i);
            if (top + defaultEntryHeight < getY() || top > getBottom()) continue;
            entry.setContent(getRowLeft(), top, getRowWidth(), defaultEntryHeight - 4);
            if (entry == selected) extractSelection(graphics, entry, isFocused() ? 0xFFFFFFFF : 0xFF808080);
            entry.extractContent(graphics, mouseX, mouseY, entry == hovered, delta);
        }
        graphics.disableScissor();
        extractListSeparators(graphics);
        extractScrollbar(graphics, mouseX, mouseY);
    }
    protected void enableScissor(GuiGraphicsExtractor graphics) { graphics.enableScissor(getX(), getY(), getRight(), getBottom()); }
    /**
     * Minecraft blits a menu list background texture here, and a different one while in a level;
     * this stub fills a half-transparent black rectangle instead.
     */
    protected void extractListBackground(GuiGraphicsExtractor graphics) { graphics.fill(getX(), getY(), getRight(), getBottom(), 0x80000000); }
    /**
     * Minecraft blits header and footer separator textures two pixels tall; this stub fills
     * one-pixel black lines just above and below the list.
     */
    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY() - 1, getRight(), getY(), 0xFF000000);
        graphics.fill(getX(), getBottom(), getRight(), getBottom() + 1, 0xFF000000);
    }
    protected void extractSelection(GuiGraphicsExtractor graphics, E entry, int color) {
        graphics.fill(entry.getContentX() - 2, entry.getContentY() - 2, entry.getContentX() + entry.getContentWidth() + 2, entry.getContentY() + entry.getContentHeight() + 2, color);
        graphics.fill(entry.getContentX() - 1, entry.getContentY() - 1, entry.getContentX() + entry.getContentWidth() + 1, entry.getContentY() + entry.getContentHeight() + 1, 0xFF000000);
    }

    /** One row of a list; it knows the content area it was last placed in. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x, y, width, height;
        private boolean focused;
        void setContent(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }
        public int getContentX() { return x; }
        public int getContentY() { return y; }
        public int getContentWidth() { return width; }
        public int getContentHeight() { return height; }
        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering, float delta);
        @Override public boolean isMouseOver(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }
        @Override public void setFocused(boolean focused) { this.focused = focused; }
        @Override public boolean isFocused() { return focused; }
    }
}
