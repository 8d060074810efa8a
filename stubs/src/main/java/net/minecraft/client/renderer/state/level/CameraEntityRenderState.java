// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.level;

/** What the camera takes from the entity it follows: its walk sway and its hurt tilt. */
public class CameraEntityRenderState {
    public float bob, hurtDir, hurtTilt;
}
