// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;

/** The world folders in the game's saves folder whose name contains the search text, one row each. */
public class WorldSelectionList extends AbstractSelectionList<WorldSelectionList.Entry> {
    public WorldSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) { super(minecraft, width, height, y, itemHeight); }

    /** World rows are wider than plain rows: 270 pixels. */
    @Override public int getRowWidth() { return 270; }

    public void updateFilter(String filter) {
        clearEntries();
        File[] folders = new File(minecraft.gameDirectory, "saves").listFiles(File::isDirectory);
        if (folders == null) return;
        Arrays.sort(folders);
        for (File folder : folders) if (folder.getName().toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) addEntry(new Entry(folder.getName()));
    }

    /** One world folder. */
    public static class Entry extends AbstractSelectionList.Entry<Entry> {
        private final String name;
        Entry(String name) { this.name = name; }
        @Override public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering, float delta) {
            graphics.text(Minecraft.getInstance().font, name, getContentX() + 35, getContentY() + 1, 0xFFFFFFFF, false);
        }
    }
}
