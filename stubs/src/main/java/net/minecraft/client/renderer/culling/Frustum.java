// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The camera's view volume; the stand-in draws no world, so every box is in view. */
public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
