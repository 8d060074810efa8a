// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The singleplayer worlds: a search field over the list of world folders, and Back. */
public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 48, 64);
    protected EditBox searchBox;
    private WorldSelectionList list;

    public SelectWorldScreen(Screen lastScreen) { super(Component.literal("Select World")); this.lastScreen = lastScreen; }

    @Override protected void init() {
        layout.addTitleHeader(addRenderableWidget(new StringWidget(0, 0, font.width(title), font.lineHeight, title, font)));
        searchBox = addRenderableWidget(new EditBox(font, width / 2 - 100, 22, 200, 20, Component.literal("Search")));
        list = addRenderableWidget(new WorldSelectionList(minecraft, width, layout.getContentHeight(), layout.getHeaderHeight(), 36));
        searchBox.setResponder(list::updateFilter);
        list.updateFilter("");
        // Back is the only button here. Minecraft's world screen also has buttons to play, create,
        // edit, delete and recreate worlds.
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(width / 2 - 100, height - 28, 200, 20).build());
        setInitialFocus(searchBox);
        repositionElements();
    }
    @Override protected void repositionElements() {
        layout.arrangeElements();
        if (list != null) list.updateSizeAndPosition(width, layout.getContentHeight(), 0, layout.getHeaderHeight());
    }
    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
