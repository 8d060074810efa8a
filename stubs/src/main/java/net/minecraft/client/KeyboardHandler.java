// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard events from the window. The screenshot key saves a screenshot; F11 toggles fullscreen. With a screen
 * open, keys and typed characters go to the screen; with none, Escape pauses the game and keys press and release
 * the key mappings bound to them.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** A key went up (action 0), down (1) or repeats (2). */
    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        if (minecraft.options.keyScreenshot.matches(event)) {
            if (action == GLFW.GLFW_PRESS) Screenshot.grab(minecraft.gameDirectory, minecraft.getMainRenderTarget(),
                    message -> minecraft.execute(() -> minecraft.gui.getChat().addClientSystemMessage(message)));
            return;
        }
        if (event.key() == GLFW.GLFW_KEY_F11) {
            if (action == GLFW.GLFW_PRESS) minecraft.getWindow().toggleFullScreen();
            return;
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) screen.keyReleased(event);
            else screen.keyPressed(event);
            return;
        }
        if (action == GLFW.GLFW_PRESS && event.isEscape()) { minecraft.pauseGame(false); return; }
        InputConstants.Key key = InputConstants.getKey(event);
        if (action == GLFW.GLFW_RELEASE) { KeyMapping.set(key, false); return; }
        KeyMapping.set(key, true);
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
    }

    public void charTyped(long window, CharacterEvent event) {
        if (window == minecraft.getWindow().handle() && minecraft.screen != null) minecraft.screen.charTyped(event);
    }

    public void setClipboard(String text) {
        clipboard = text;
        long window = minecraft.getWindow().handle();
        if (window != 0L) GLFW.glfwSetClipboardString(window, text);
    }
}
