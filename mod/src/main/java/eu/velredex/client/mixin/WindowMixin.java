/*
 * Turns fullscreen into a borderless window when the borderless feature is on. setMode is
 * intercepted at HEAD: on entering, the windowed geometry is saved, decorations are removed, the
 * window is sized to the monitor's video mode, and the vanilla switch is cancelled. When
 * borderless was applied but is no longer wanted, decorations and the saved geometry are restored
 * before vanilla setMode runs.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.ScreenManager;
import com.mojang.blaze3d.platform.Window;

import eu.velredex.client.PixoClient;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public class WindowMixin {
    @Shadow @Final private long handle;
    @Shadow @Final private ScreenManager screenManager;
    @Shadow private boolean fullscreen;
    @Shadow private int x, y, width, height;
    @Shadow private int windowedX, windowedY, windowedWidth, windowedHeight;
    /**
     * This flag records whether the borderless layout is currently applied, so geometry is saved
     * once on entry and restored once on exit.
     */
    @Unique private boolean pixo$borderless;

    @Inject(method = "setMode", at = @At("HEAD"), cancellable = true)
    private void mode(CallbackInfo ci) {
        if (PixoClient.on("borderless") && this.fullscreen) {
            Monitor monitor = this.screenManager.findBestMonitor((Window) (Object) this);
            // If no monitor is found, vanilla setMode handles the switch.
            if (monitor == null) return;
            // Geometry is saved only when coming from a real window, that is, not already
            // borderless and not attached to a monitor. Otherwise the restore would bring back the
            // full-screen size.
            if (!this.pixo$borderless && GLFW.glfwGetWindowMonitor(this.handle) == 0L) {
                this.windowedX = this.x;
                this.windowedY = this.y;
                this.windowedWidth = this.width;
                this.windowedHeight = this.height;
            }
            GLFWVidMode videoMode = GLFW.glfwGetVideoMode(monitor.getMonitor());
            // If the monitor reports no video mode, vanilla fullscreen is used instead.
            if (videoMode == null) return;
            this.pixo$borderless = true;
            int targetX = monitor.getX();
            int targetY = monitor.getY();
            int targetWidth = videoMode.width();
            int targetHeight = videoMode.height();
            GLFW.glfwSetWindowAttrib(this.handle, GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
            // Passing monitor 0 keeps this a window, placed at the monitor origin and sized to its
            // current mode.
            GLFW.glfwSetWindowMonitor(this.handle, 0L, targetX, targetY, targetWidth, targetHeight, GLFW.GLFW_DONT_CARE);
            this.x = targetX;
            this.y = targetY;
            this.width = targetWidth;
            this.height = targetHeight;
            ci.cancel();
        } else if (this.pixo$borderless) {
            this.pixo$borderless = false;
            GLFW.glfwSetWindowAttrib(this.handle, GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
            this.x = this.windowedX;
            this.y = this.windowedY;
            this.width = this.windowedWidth;
            this.height = this.windowedHeight;
        }
    }
}
