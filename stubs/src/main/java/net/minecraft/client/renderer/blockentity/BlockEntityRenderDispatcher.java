// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.phys.Vec3;

/** Hands block entities to their renderers; remembers where the camera was for this frame. */
public class BlockEntityRenderDispatcher {
    private Vec3 cameraPos;
}
