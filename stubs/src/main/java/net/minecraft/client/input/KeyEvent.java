// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key press or release: GLFW key code, scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isLeft() { return key == GLFW.GLFW_KEY_LEFT; }
    public boolean isRight() { return key == GLFW.GLFW_KEY_RIGHT; }
    public boolean isEscape() { return key == GLFW.GLFW_KEY_ESCAPE; }
    public boolean isSelection() { return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER; }
}
