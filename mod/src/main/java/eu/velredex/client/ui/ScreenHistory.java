package eu.velredex.client.ui;

import eu.velredex.client.chat.ChatSettingsScreen;
import eu.velredex.client.social.VoiceCallScreen;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** Adds browser-style back/forward navigation to Velredex screens. */
public final class ScreenHistory {
    private static final Deque<Screen> back = new ArrayDeque<>();
    private static final Deque<Screen> forward = new ArrayDeque<>();
    private static Screen current;
    private static boolean moving;

    public static boolean scoped(Screen screen) {
        return screen instanceof PixelScreen || screen instanceof CrosshairPreviewScreen
                || screen instanceof VoiceCallScreen || screen instanceof ChatSettingsScreen;
    }

    public static void changed(Screen next) {
        // Re-setting the same screen is not a transition.
        if (next == current) return;
        // Screens set by this class's own back/forward moves are not recorded again.
        if (!moving) {
            // Moving between scoped screens records the previous one.
            if (scoped(next) && scoped(current)) {
                back.push(current);
                // Keeps at most 32 entries and drops the oldest.
                if (back.size() > 32) back.removeLast();
                forward.clear();
            } else {
                // Any other transition resets the history.
                back.clear();
                forward.clear();
            }
        }
        // This runs during history moves too, so current always matches the last screen seen.
        current = next;
    }

    /** Handles the mouse back/forward buttons; returns true when the press was consumed. */
    public static boolean mouse(int button, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!scoped(minecraft.screen) || action != GLFW.GLFW_PRESS
                || button != GLFW.GLFW_MOUSE_BUTTON_4 && button != GLFW.GLFW_MOUSE_BUTTON_5) return false;
        // PixelScreen keeps its own navigation history.
        if (minecraft.screen instanceof PixelScreen pixel) {
            // Button 5 is forward and button 4 is back.
            pixel.history(button == GLFW.GLFW_MOUSE_BUTTON_5);
            return true;
        }
        // Going back pops from back and pushes the current screen onto forward. Going forward
        // mirrors this.
        Deque<Screen> source = button == GLFW.GLFW_MOUSE_BUTTON_4 ? back : forward;
        Deque<Screen> destination = button == GLFW.GLFW_MOUSE_BUTTON_4 ? forward : back;
        if (source.isEmpty()) {
            // With no history, back closes the screen and forward does nothing.
            if (button == GLFW.GLFW_MOUSE_BUTTON_4) minecraft.screen.onClose();
            return true;
        }
        destination.push(minecraft.screen);
        moving = true;
        try {
            minecraft.setScreen(source.pop());
        } finally {
            moving = false;
        }
        return true;
    }

    private ScreenHistory() {
    }
}
