// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** An options page: closing it saves the options and goes back to the screen it came from. */
public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    protected OptionsSubScreen(Screen lastScreen, Options options, Component title) { super(title); this.lastScreen = lastScreen; this.options = options; }

    @Override public void onClose() { options.save(); minecraft.setScreen(lastScreen); }
}
