// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** The camera as the frame sees it: position and orientation. */
public class CameraRenderState {
    public Vec3 pos = new Vec3(0, 0, 0);
    public final Quaternionf orientation = new Quaternionf();
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
}
