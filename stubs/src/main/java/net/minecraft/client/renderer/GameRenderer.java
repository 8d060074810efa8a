// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.LivingEntity;

/** Renders frames; holds the main camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    /** How much boss fights darken the world (0 to 1): no boss darkens it here. */
    public float getBossOverlayWorldDarkening(float partialTick) { return 0; }

    /** The strength of night vision on an entity (0 to 1): full while the effect lasts. */
    public static float getNightVisionScale(LivingEntity entity, float partialTick) { return 1; }
}
