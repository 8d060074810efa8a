/*
 * Reports whether Control, Shift or Alt is held by checking both the left and right GLFW key codes
 * through PixoClient.key.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import org.lwjgl.glfw.GLFW;

/** Modifier key reads. */
public final class InputState {
    /** Left or right Control. */
    public static boolean control() {
        return PixoClient.key(GLFW.GLFW_KEY_LEFT_CONTROL) || PixoClient.key(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }
    /**
     * Left or right Shift, checked the same way.
     */
    public static boolean shift() {
        return PixoClient.key(GLFW.GLFW_KEY_LEFT_SHIFT) || PixoClient.key(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }
    /** Left or right Alt. */
    public static boolean alt() {
        return PixoClient.key(GLFW.GLFW_KEY_LEFT_ALT) || PixoClient.key(GLFW.GLFW_KEY_RIGHT_ALT);
    }
    private InputState() {}
}
