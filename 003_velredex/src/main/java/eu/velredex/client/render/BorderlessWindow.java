package eu.velredex.client.render;

import eu.velredex.client.mixin.WindowAccess;

import net.minecraft.class_1041;
import net.minecraft.class_310;

/**
 * Re-applies the fullscreen mode when the borderless toggle flips.
 */
public final class BorderlessWindow {

    private static boolean previous;

    private BorderlessWindow() {
    }

    public static void update(boolean borderless) {
        if (borderless == previous) {
            return;
        }
        previous = borderless;

        class_1041 window = class_310.method_1551().method_22683();
        if (window.method_4498()) {
            ((WindowAccess) (Object) window).pixo$refreshMode();
        }
    }
}
