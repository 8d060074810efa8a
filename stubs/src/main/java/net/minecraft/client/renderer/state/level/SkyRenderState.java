// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.level;

/** The sky of this frame: its colour (ARGB) and the sun's angle (radians). */
public class SkyRenderState {
    public int skyColor;
    public float sunAngle;
}
