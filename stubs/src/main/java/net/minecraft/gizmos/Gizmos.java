// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Adds debug shapes to the frame; nothing is drawn here. */
public class Gizmos {
    public static GizmoProperties cuboid(AABB box, GizmoStyle style) { return new GizmoProperties(); }

    public static GizmoProperties point(Vec3 pos, int color, float size) { return new GizmoProperties(); }

    public static GizmoProperties arrow(Vec3 from, Vec3 to, int color) { return new GizmoProperties(); }
}
