/*
 * Adds a borderless full-monitor mode by taking over method_4479 at its head. While the
 * "borderless" setting is on and field_5191 is true, it saves the windowed bounds, removes
 * decoration, sizes the window to its monitor's video mode and cancels the original. After either
 * condition stops holding, the next call restores decoration and the saved bounds, then lets the
 * original run.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.class_1041;
import net.minecraft.class_313;
import net.minecraft.class_323;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1041.class)
public class WindowMixin {
    @Shadow @Final private long field_5187;
    @Shadow @Final private class_323 field_5195;
    @Shadow private boolean field_5191;
    @Shadow private int field_5183;
    @Shadow private int field_5198;
    @Shadow private int field_5182;
    @Shadow private int field_5197;
    @Shadow private int field_5175;
    @Shadow private int field_5185;
    @Shadow private int field_5174;
    @Shadow private int field_5184;
    /**
     * True only between a successful switch to borderless and the next restore; it guards both
     * saving and restoring.
     */
    @Unique private boolean pixo$borderless;

    @Inject(method = "method_4479", at = @At("HEAD"), cancellable = true)
    private void mode(CallbackInfo ci) {
        boolean enabled = PixoClient.on("borderless") && field_5191;
        if (!enabled) {
            if (pixo$borderless) {
                pixo$borderless = false;
                // 131077: window decoration attribute
                GLFW.glfwSetWindowAttrib(field_5187, 131077, 1);
                // Copies the saved bounds back into the live fields before the original method
                // runs, so that method sees them.
                field_5182 = field_5174;
                field_5197 = field_5184;
                field_5183 = field_5175;
                field_5198 = field_5185;
            }
            return;
        }

        class_313 monitor = field_5195.method_1681((class_1041) (Object) this);
        // Without a monitor nothing changes and the original method runs.
        if (monitor == null) return;

        // remember the windowed bounds before going borderless
        if (!pixo$borderless && GLFW.glfwGetWindowMonitor(field_5187) == 0L) {
            field_5174 = field_5182;
            field_5184 = field_5197;
            field_5175 = field_5183;
            field_5185 = field_5198;
        }

        GLFWVidMode videoMode = GLFW.glfwGetVideoMode(monitor.method_1622());
        if (videoMode == null) return;

        // Set only once a video mode is known, so a failed lookup leaves the flag and the window
        // as they were.
        pixo$borderless = true;
        int left = monitor.method_1616();
        int top = monitor.method_1618();
        int screenWidth = videoMode.width();
        int screenHeight = videoMode.height();

        GLFW.glfwSetWindowAttrib(field_5187, 131077, GLFW.GLFW_FALSE);
        // Passing 0 as the monitor keeps the window windowed while covering the monitor; -1 is
        // GLFW_DONT_CARE for the refresh rate.
        GLFW.glfwSetWindowMonitor(field_5187, 0L, left, top, screenWidth, screenHeight, -1);
        // The shadowed size and position fields are updated to match the window just set.
        field_5182 = screenWidth;
        field_5197 = screenHeight;
        field_5183 = left;
        field_5198 = top;
        ci.cancel();
    }
}
