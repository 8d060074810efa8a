// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.debug;

import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The F3+B hitboxes: the box, the eye point and the look arrow of an entity. */
public class EntityHitboxDebugRenderer {
    private void showHitboxes(Entity entity, float partialTick, boolean server) {
        Gizmos.cuboid(entity.getBoundingBox(), GizmoStyle.stroke(server ? 0xFF00FF00 : 0xFFFFFFFF));
        Vec3 eye = entity.getEyePosition();
        Gizmos.point(eye, 0xFFFF0000, 1.0F);
        Gizmos.arrow(eye, eye.add(entity.getViewVector(partialTick).scale(2.0)), 0xFF0000FF);
    }
}
