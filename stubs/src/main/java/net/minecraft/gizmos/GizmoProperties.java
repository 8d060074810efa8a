// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.gizmos;

/** A debug shape once added; nothing is drawn here. */
public class GizmoProperties {
}
