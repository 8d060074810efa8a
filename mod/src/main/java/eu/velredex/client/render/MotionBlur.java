/*
 * Blends earlier frames into the current one. A history texture holds the last composited frame.
 * When the history is valid, each `render` call draws a full-screen triangle over the main target
 * that samples the history, then copies the main target back into the history. A level change, a
 * gap over 0.25 s, a resize or an open screen or overlay each drop the history, so old frames are
 * never blended in. A runtime graphics error latches `failed`, so later calls in the session skip
 * the effect.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import eu.velredex.client.PixoClient;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class MotionBlur {
    /**
     * The pipeline has no vertex data, only the empty format, and draws with translucent blending,
     * no depth state and no culling.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder().withLocation(Identifier.fromNamespaceAndPath("velredex","pipeline/motion_blur"))
            .withVertexShader(Identifier.fromNamespaceAndPath("velredex","core/motion_blur"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("velredex","core/motion_blur")).withSampler("History")
            .withUniform("Blur", UniformType.UNIFORM_BUFFER)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), 7))
            .withDepthStencilState(Optional.empty()).withCull(false)
            .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES).build();
    private static RenderTarget history;
    private static MappableRingBuffer uniforms;
    /**
     * `failed` is set only by the error path and is never cleared, not even by `close`.
     */
    private static boolean valid, failed;
    /**
     * Holds the level object only for an identity comparison that detects world changes.
     */
    private static Object level;
    private static long lastFrame;
    private static float lastYaw, lastPitch;

    /**
     * Makes the next frame copy without blending.
     */
    public static void resetHistory() { valid = false; }
    public static void close() {
        if (history != null) history.destroyBuffers();
        if (uniforms != null) uniforms.close();
        // Resetting `lastFrame` to 0 makes the next delta huge, which invalidates the history
        // again.
        history = null; uniforms = null; level = null; valid = false; lastFrame = 0L;
    }

    public static void render() {
        Minecraft mc = Minecraft.getInstance();
        // With the feature off or no world loaded, GPU resources are released.
        if (!PixoClient.on("motionblur") || mc.level == null) { close(); return; }
        if (failed || mc.screen != null || mc.getOverlay() != null) { valid = false; return; }
        RenderTarget main = mc.getMainRenderTarget();
        // A zero-sized target is skipped, since no history texture can match it.
        if (main.width < 1 || main.height < 1) { valid = false; return; }
        try {
            // Both resources are rebuilt whenever the target size changes, because the copy at the
            // end needs matching dimensions.
            if (history == null || history.width != main.width || history.height != main.height) {
                close();
                history = new TextureTarget("Velredex motion history", main.width, main.height, false);
                uniforms = new MappableRingBuffer(() -> "Velredex blur parameters", 130, 16);
            }
            long now = System.nanoTime(); double delta = (now - lastFrame) / 1_000_000_000D;
            // A delta of zero or less, or over 0.25 s, means the history does not belong to the
            // previous frame.
            if (level != mc.level || delta > 0.25 || delta <= 0.0) valid = false;
            level = mc.level; lastFrame = now;
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

            float yaw = mc.gameRenderer.getMainCamera().yRot(), pitch = mc.gameRenderer.getMainCamera().xRot();
            // Degrees of camera movement since the last frame. Yaw is wrapped, so going from 179
            // to -179 counts as 2, not 358.
            float turn = Math.abs(Mth.wrapDegrees(yaw - lastYaw)) + Math.abs(pitch - lastPitch);
            if (valid) {
                // Raising strength to delta × 60 keeps the decay independent of frame rate. At
                // strength 0.5, 120 fps gives about 0.707 per frame, and two such frames multiply
                // to 0.5, the same as one 60 fps frame.
                float persistence = (float) Math.pow(PixoClient.number("motionblur","strength"), delta * 60D);
                // In camera mode, blur fades out as turning slows: a 1.5° turn halves persistence,
                // and 3° or more keeps it whole.
                if (PixoClient.text("motionblur","mode").equals("Camera motion")) persistence *= Math.clamp(turn / 3F, 0F, 1F);
                // The uniform block is four floats at byte offsets 0, 4, 8 and 12.
                try (GpuBuffer.MappedView view = encoder.mapBuffer(uniforms.currentBuffer(), false, true)) {
                    view.data().putFloat(0, persistence);
                    boolean camera = PixoClient.text("motionblur","mode").equals("Camera motion");
                    // Camera mode passes the yaw and pitch change scaled by 1/180 and clamped to
                    // ±0.015 as a sampling offset; the other modes pass a fixed 0.65-pixel step in
                    // texture units.
                    view.data().putFloat(4, camera? Math.clamp(Mth.wrapDegrees(yaw - lastYaw) / 180F, -0.015F, 0.015F)
                            : 0.65F / main.width);
                    view.data().putFloat(8, camera? Math.clamp((pitch - lastPitch) / 180F, -0.015F, 0.015F)
                            : 0.65F / main.height);
                    // The last float is 0 only in "Classic trails" mode.
                    view.data().putFloat(12, PixoClient.text("motionblur","mode").equals("Classic trails") ? 0F : 1F);
                }
                try (RenderPass pass = encoder.createRenderPass(() -> "Velredex motion blur", main.getColorTextureView(), OptionalInt.empty())) {
                    pass.setPipeline(PIPELINE); pass.setUniform("Blur", uniforms.currentBuffer());
                    // "Classic trails" samples the history with nearest filtering, and the other
                    // modes use linear filtering.
                    pass.bindTexture("History", history.getColorTextureView(),
                            RenderSystem.getSamplerCache().getClampToEdge(PixoClient.text("motionblur","mode").equals("Classic trails")?FilterMode.NEAREST:FilterMode.LINEAR));
                    pass.draw(0, 3);
                }
                // Rotating makes the next frame write a different buffer from the one this pass
                // just read.
                uniforms.rotate();
            }
            // The copy runs after blending, so the history holds the blurred result and trails
            // build up over frames.
            encoder.copyTextureToTexture(main.getColorTexture(), history.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
            valid = true; lastYaw = yaw; lastPitch = pitch;
        } catch (RuntimeException e) {
            // Besides latching `failed`, this switches the feature off in the config.
            failed = true; close(); PixoClient.config().state("motionblur").enabled = false;
            PixoClient.LOG.error("Motion blur disabled after a graphics error", e);
        }
    }
    private MotionBlur() { }
}
