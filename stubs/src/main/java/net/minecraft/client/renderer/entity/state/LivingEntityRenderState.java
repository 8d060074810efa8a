// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity.state;

/** Render state of a living entity: body and head angles (degrees), size and movement flags. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot;
    public float scale = 1;
    public boolean isInWater, isFallFlying, isAutoSpinAttack, isVisuallySwimming, isCrouching;
    public float swimAmount;

    /** How far the glide pose is blended in: fully while gliding, not at all otherwise. */
    public float fallFlyingScale() { return isFallFlying ? 1 : 0; }
}
