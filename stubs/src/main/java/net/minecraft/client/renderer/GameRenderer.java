// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

/** Renders frames; holds the main camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    /** How much boss fights darken the world (0 to 1): no boss darkens it here. */
    public float getBossOverlayWorldDarkening(float partialTick) { return 0; }

    /** The strength of night vision on an entity (0 to 1): full while the effect lasts. */
    public static float getNightVisionScale(LivingEntity entity, float partialTick) { return 1; }

    private boolean bobView;
    private int menuBlurRadius;

    /** Reads the options a frame draws with. */
    private void extractOptions() {
        Options options = Minecraft.getInstance().options;
        bobView = options.bobView().get();
        menuBlurRadius = options.getMenuBackgroundBlurriness();
    }

    /** Draws the world; nothing is drawn here. */
    public void renderLevel(DeltaTracker deltaTracker) { }

    /** Sways the view with the camera entity's walk. */
    private void bobView(CameraRenderState state, PoseStack pose) {
        pose.translate(0.0F, -Math.abs(state.entityRenderState.bob) * 0.5F, 0.0F);
    }

    /** Tilts the view towards a hit: turned to the hit's direction, tilted, turned back. */
    private void bobHurt(CameraRenderState state, PoseStack pose) {
        CameraEntityRenderState entity = state.entityRenderState;
        var turn = Axis.YP.rotationDegrees(entity.hurtDir);
        var back = Axis.YP.rotationDegrees(-entity.hurtDir);
        pose.mulPose(turn);
        pose.mulPose(Axis.ZP.rotationDegrees(-entity.hurtTilt));
        pose.mulPose(back);
    }
}
