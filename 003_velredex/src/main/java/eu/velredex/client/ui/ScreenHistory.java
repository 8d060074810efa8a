/*
 * Keeps back and forward stacks of screens, fed by changed on every screen switch and used by
 * mouse for side-button presses. A switch between two scoped screens pushes the old one onto back
 * and clears forward. Any switch involving an unscoped screen empties both stacks. PixelScreen
 * handles its own history, so mouse delegates to it.
 */
package eu.velredex.client.ui;

import eu.velredex.client.chat.ChatSettingsScreen;
import eu.velredex.client.social.VoiceCallScreen;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Mouse side buttons navigate back and forward only between scoped menu screens. */
public final class ScreenHistory {
    private static final Deque<class_437> back = new ArrayDeque<>(), forward = new ArrayDeque<>();
    private static class_437 current;
    /**
     * True while mouse itself switches screens, so changed then only updates current and leaves
     * the stacks alone.
     */
    private static boolean moving;

    public static boolean scoped(class_437 value) {
        return value instanceof PixelScreen || value instanceof CrosshairPreviewScreen
                || value instanceof VoiceCallScreen || value instanceof ChatSettingsScreen;
    }

    public static void changed(class_437 next) {
        if (next == current)
            return;
        if (!moving) {
            if (scoped(next) && scoped(current)) {
                back.push(current);
                // The oldest entry is dropped once back holds more than 32.
                if (back.size() > 32)
                    back.removeLast();
                forward.clear();
            } else {
                back.clear();
                forward.clear();
            }
        }
        current = next;
    }

    public static boolean mouse(int button, int action) {
        class_310 mc = class_310.method_1551();
        if (!scoped(mc.field_1755) || action != 1 || button != 3 && button != 4)
            return false;
        if (mc.field_1755 instanceof PixelScreen pixel) {
            pixel.history(button == 4);
            return true;
        }
        var source = button == 3 ? back : forward;
        var destination = button == 3 ? forward : back;
        // With an empty back stack, button 3 closes the current screen; an empty forward stack
        // does nothing, but the press is still consumed.
        if (source.isEmpty()) {
            if (button == 3)
                mc.field_1755.method_25419();
            return true;
        }
        destination.push(mc.field_1755);
        moving = true;
        try {
            mc.method_1507(source.pop());
        } finally {
            moving = false;
        }
        return true;
    }

    private ScreenHistory() {}
}
