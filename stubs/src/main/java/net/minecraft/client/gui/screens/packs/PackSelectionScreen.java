// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.packs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lists the packs found in a pack folder (files and folders by name) with Done. */
public class PackSelectionScreen extends Screen {
    private final Screen lastScreen;
    private final Path packDir;
    private List<String> packs = List.of();

    public PackSelectionScreen(Screen lastScreen, Path packDir, Component title) { super(title); this.lastScreen = lastScreen; this.packDir = packDir; }

    @Override protected void init() {
        addRenderableWidget(new StringWidget(width / 2 - font.width(title) / 2, 8, font.width(title), font.lineHeight, title, font));
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 100, height - 28, 200, 20).build());
        reload();
    }
    private void reload() {
        // Lists every file and folder name, sorted, without reading any pack data. Minecraft
        // instead shows available and selected pack lists, built from the packs it finds.
        try (Stream<Path> files = Files.list(packDir)) { packs = files.map(p -> p.getFileName().toString()).sorted().toList(); }
        catch (IOException e) { packs = List.of(); }
    }
    @Override public void onClose() { minecraft.setScreen(lastScreen); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        for (int i = 0; i < packs.size(); i++) graphics.text(font, packs.get(i), width / 2 - 100, 40 + i * 12, 0xFFFFFFFF, true);
    }
}
