// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.layouts;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** A screen split into a header (with its title centred), the content between, and a footer. */
public class HeaderAndFooterLayout {
    private final Screen screen;
    private int headerHeight, footerHeight;
    private AbstractWidget title;

    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) { this.screen = screen; this.headerHeight = headerHeight; this.footerHeight = footerHeight; }

    public void setHeaderHeight(int height) { headerHeight = height; }
    public int getHeaderHeight() { return headerHeight; }
    public int getContentHeight() { return screen.height - headerHeight - footerHeight; }
    public <T extends AbstractWidget> T addTitleHeader(T widget) { title = widget; return widget; }
    /** Centres the title in the header. */
    public void arrangeElements() {
        if (title != null) title.setPosition((screen.width - title.getWidth()) / 2, (headerHeight - title.getHeight()) / 2);
    }
}
