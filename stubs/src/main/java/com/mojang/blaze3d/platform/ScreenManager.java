// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/** Finds the monitor a window should use: the one it is on in fullscreen, else the primary one. */
public final class ScreenManager {
    public Monitor findBestMonitor(Window window) {
        if (window.handle() == 0L) return null;
        long monitor = GLFW.glfwGetWindowMonitor(window.handle());
        if (monitor == 0L) monitor = GLFW.glfwGetPrimaryMonitor();
        if (monitor == 0L) return null;
        int[] x = new int[1], y = new int[1];
        GLFW.glfwGetMonitorPos(monitor, x, y);
        return new Monitor(monitor, x[0], y[0]);
    }
}
