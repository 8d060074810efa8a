// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform.cursor;

import org.lwjgl.glfw.GLFW;

public final class CursorTypes {
    public static final CursorType RESIZE_EW = CursorType.createStandardCursor(GLFW.GLFW_RESIZE_EW_CURSOR, "resize_ew", null);
    public static final CursorType RESIZE_NS = CursorType.createStandardCursor(GLFW.GLFW_RESIZE_NS_CURSOR, "resize_ns", null);
    public static final CursorType RESIZE_ALL = CursorType.createStandardCursor(GLFW.GLFW_RESIZE_ALL_CURSOR, "resize_all", null);

    private CursorTypes() {}
}
