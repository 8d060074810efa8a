/*
 * Tracks the last borderless setting and, only when it changes, asks a fullscreen window to
 * refresh its mode through the WindowAccess cast.
 */
package eu.velredex.client.render;

import eu.velredex.client.mixin.WindowAccess;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;

/**
 * Re-applies the fullscreen mode when the borderless toggle flips.
 */
public final class BorderlessWindow {

    /**
     * Starts false, so a first call with false does nothing.
     */
    private static boolean previous;

    private BorderlessWindow() {
    }

    public static void update(boolean borderless) {
        if (borderless == previous) {
            return;
        }
        previous = borderless;

        Window window = Minecraft.getInstance().getWindow();
        if (window.isFullscreen()) {
            ((WindowAccess) (Object) window).pixo$refreshMode();
        }
    }
}
