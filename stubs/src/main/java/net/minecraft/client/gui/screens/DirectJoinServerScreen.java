// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** An address field for a server. Join Server (or Enter) stores the address and answers true; Cancel answers false. */
public class DirectJoinServerScreen extends Screen {
    private final Screen lastScreen;
    private final Consumer<Boolean> callback;
    private final ServerData serverData;
    private EditBox ipEdit;
    private Button selectButton;

    public DirectJoinServerScreen(Screen lastScreen, Consumer<Boolean> callback, ServerData serverData) {
        super(Component.literal("Direct Connection"));
        this.lastScreen = lastScreen; this.callback = callback; this.serverData = serverData;
    }

    @Override protected void init() {
        ipEdit = new EditBox(font, width / 2 - 100, 116, 200, 20, Component.literal("Server Address"));
        ipEdit.setMaxLength(128);
        ipEdit.setValue(serverData.ip);
        ipEdit.setResponder(value -> selectButton.active = !value.isBlank());
        addWidget(ipEdit);
        selectButton = addRenderableWidget(Button.builder(Component.literal("Join Server"), b -> onSelect()).bounds(width / 2 - 100, height / 4 + 96 + 12, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> callback.accept(false)).bounds(width / 2 - 100, height / 4 + 120 + 12, 200, 20).build());
        selectButton.active = !ipEdit.getValue().isBlank();
        setInitialFocus(ipEdit);
    }
    private void onSelect() { serverData.ip = ipEdit.getValue(); callback.accept(true); }
    @Override public boolean keyPressed(KeyEvent event) {
        if (selectButton.active && getFocused() == ipEdit && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) { onSelect(); return true; }
        return super.keyPressed(event);
    }
    @Override public void onClose() { minecraft.setScreen(lastScreen); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        ipEdit.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
