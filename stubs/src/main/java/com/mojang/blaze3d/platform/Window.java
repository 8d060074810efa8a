// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * The game window: its GLFW handle (0 until the game loop opens a window and sets it), position and size in
 * pixels, fullscreen mode and GUI scale. The GUI scale is the largest that leaves at least 320x240 GUI pixels.
 */
public final class Window {
    private long handle;
    private final ScreenManager screenManager = new ScreenManager();
    private boolean fullscreen;
    private int x, y, width, height;
    private int windowedX, windowedY, windowedWidth, windowedHeight;
    private int guiScale = 1;

    public Window(int width, int height) {
        this.width = windowedWidth = width;
        this.height = windowedHeight = height;
        updateGuiScale();
    }

    public long handle() { return handle; }
    public void setHandle(long handle) { this.handle = handle; }

    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }

    /** The window's new size in pixels, as the framebuffer size callback reports it. */
    public void onResize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        this.width = width; this.height = height;
        if (!fullscreen) { windowedWidth = width; windowedHeight = height; }
        updateGuiScale();
    }

    /**
     * Recomputed on every resize and mode change here; Minecraft's window is instead handed its
     * scale, chosen from the game options.
     */
    private void updateGuiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        guiScale = scale;
    }

    public boolean isFullscreen() { return fullscreen; }

    /** The fullscreen key: fullscreen on its monitor, or back to the window. */
    public void toggleFullScreen() {
        fullscreen = !fullscreen;
        setMode();
    }

    /** Moves the window onto its monitor when fullscreen, back to its windowed place otherwise. */
    private void setMode() {
        if (handle == 0L) return;
        if (fullscreen) {
            Monitor monitor = screenManager.findBestMonitor(this);
            GLFWVidMode mode = monitor == null ? null : GLFW.glfwGetVideoMode(monitor.getMonitor());
            if (mode == null) { fullscreen = false; return; }
            if (GLFW.glfwGetWindowMonitor(handle) == 0L) { windowedX = x; windowedY = y; windowedWidth = width; windowedHeight = height; }
            x = monitor.getX(); y = monitor.getY(); width = mode.width(); height = mode.height();
            GLFW.glfwSetWindowMonitor(handle, monitor.getMonitor(), x, y, width, height, mode.refreshRate());
        } else {
            x = windowedX; y = windowedY; width = windowedWidth; height = windowedHeight;
            GLFW.glfwSetWindowMonitor(handle, 0L, x, y, width, height, GLFW.GLFW_DONT_CARE);
        }
        updateGuiScale();
    }
}
