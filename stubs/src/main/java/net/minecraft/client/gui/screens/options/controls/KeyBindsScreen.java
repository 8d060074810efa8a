// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.options.controls;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * One button per key mapping showing its name and key, a page at a time (the wheel pages). Click a mapping, then
 * press a key to bind it (Escape unbinds). Done goes back and saves the options.
 */
public class KeyBindsScreen extends OptionsSubScreen {
    private KeyMapping selected;
    private int first;

    public KeyBindsScreen(Screen lastScreen, Options options) { super(lastScreen, options, Component.literal("Key Binds")); }

    private int perPage() { return Math.max(1, (height - 80) / 24); }
    @Override protected void init() {
        KeyMapping[] keys = options.keyMappings;
        first = Math.clamp(first, 0, Math.max(0, keys.length - perPage()));
        for (int i = first; i < Math.min(keys.length, first + perPage()); i++) {
            KeyMapping key = keys[i];
            String shown = key == selected ? "> " + key.getTranslatedKeyMessage().getString() + " <" : key.getTranslatedKeyMessage().getString();
            addRenderableWidget(Button.builder(Component.literal(Component.translatable(key.getName()).getString() + ": " + shown), b -> { selected = key; rebuildWidgets(); })
                    .bounds(width / 2 - 155, 32 + (i - first) * 24, 310, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 100, height - 29, 200, 20).build());
    }
    @Override public boolean keyPressed(KeyEvent event) {
        if (selected == null) return super.keyPressed(event);
        selected.setKey(event.isEscape() ? InputConstants.UNKNOWN : InputConstants.getKey(event));
        selected = null;
        rebuildWidgets();
        return true;
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        first -= (int) Math.signum(vertical);
        rebuildWidgets();
        return true;
    }
}
