// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.gizmos;

/** How a debug shape is drawn: its stroke colour. */
public record GizmoStyle(int strokeColor) {
    public static GizmoStyle stroke(int color) { return new GizmoStyle(color); }
}
