// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform.cursor;

/** A mouse cursor by GLFW standard shape, with the cursor to use where the shape is missing. */
public final class CursorType {
    private final int shape;
    private final String name;
    private final CursorType fallback;

    private CursorType(int shape, String name, CursorType fallback) { this.shape = shape; this.name = name; this.fallback = fallback; }

    public static CursorType createStandardCursor(int shape, String name, CursorType fallback) { return new CursorType(shape, name, fallback); }

    @Override public String toString() { return name; }
}
