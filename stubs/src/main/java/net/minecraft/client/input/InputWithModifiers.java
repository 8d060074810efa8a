// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** An input event that carries GLFW modifier bits. */
public interface InputWithModifiers {
    int modifiers();
    default boolean hasShiftDown() { return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0; }
}
