// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;

/** The game's options, from the title screen: here only Resource Packs... (the game directory's resourcepacks folder) and Done. */
public class OptionsScreen extends OptionsSubScreen {
    public OptionsScreen(Screen lastScreen, Options options) { super(lastScreen, options, Component.literal("Options")); }

    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Resource Packs..."), b -> minecraft.setScreen(new PackSelectionScreen(this,
                minecraft.gameDirectory.toPath().resolve("resourcepacks"), Component.literal("Select Resource Packs")))).bounds(width / 2 - 155, height / 6 + 72, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 100, height / 6 + 168, 200, 20).build());
    }
}
