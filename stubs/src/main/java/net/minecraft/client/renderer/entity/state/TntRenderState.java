// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity.state;

/** Render state of primed TNT. */
public class TntRenderState extends EntityRenderState {
    public float fuseRemainingInTicks;
}
