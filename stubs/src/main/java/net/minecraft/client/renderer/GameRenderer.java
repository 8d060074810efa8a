// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Renders frames; holds the main camera and the lightmap. Nothing of the level is drawn, but each frame in a world builds the lightmap and the field of view. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final Lightmap lightmap = new Lightmap();
    private float fov = 70F, fovModifier = 1F, oldFovModifier = 1F;

    public Camera getMainCamera() { return mainCamera; }
    public Lightmap lightmap() { return lightmap; }
    /** The field of view (degrees) the last frame in a world was drawn with. */
    public float fov() { return fov; }

    /** The level's part of a frame: the lightmap is built, then the projection takes the field of view. */
    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        lightmap.updateLightTexture(partialTick);
        fov = getFov(mainCamera, partialTick, true);
    }

    /** The field of view in degrees: the option's, or 70 where the option does not apply (the hand), by the modifier between the last tick's and this one's. */
    private float getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return (useFovSetting ? Minecraft.getInstance().options.fov().get() : 70F) * Mth.lerp(partialTick, oldFovModifier, fovModifier);
    }

    public void tick() { tickFov(); }

    /** The field of view's modifier eases halfway each tick to the one the player asks for. */
    private void tickFov() {
        Minecraft mc = Minecraft.getInstance();
        AbstractClientPlayer player = mc.player;
        float target = player == null ? 1F : player.getFieldOfViewModifier(mc.options.getCameraType().isFirstPerson(), 1F);
        oldFovModifier = fovModifier;
        fovModifier += (target - fovModifier) * 0.5F;
    }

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
