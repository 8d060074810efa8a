// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

/** A GLFW monitor handle with its position on the virtual desktop. */
public final class Monitor {
    private final long monitor;
    private final int x, y;

    /**
     * Takes the position as given; Minecraft's Monitor reads it from GLFW itself.
     */
    public Monitor(long monitor, int x, int y) { this.monitor = monitor; this.x = x; this.y = y; }

    public long getMonitor() { return monitor; }
    public int getX() { return x; }
    public int getY() { return y; }
}
