// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.gizmos;

public class GizmoStyle {
}
