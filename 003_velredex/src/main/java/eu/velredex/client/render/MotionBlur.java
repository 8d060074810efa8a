/*
 * Blends the previous frame, kept in an off-screen history target sized like the main target, over
 * the main target, then copies the main target into the history for the next frame. render drives
 * all of it. It tears everything down when the feature is off or there is no level, and marks
 * history stale while field_1755 or method_18506 is set. It rebuilds the target and uniform buffer
 * on a size change and draws only once valid history exists. Persistence follows the strength
 * setting scaled by frame time, and the mode text picks camera-driven offsets, pixel-sized
 * offsets, and nearest or linear sampling. A runtime error latches failed, which nothing here
 * clears.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import eu.velredex.client.PixoClient;

import java.util.OptionalInt;

import net.minecraft.class_10789;
import net.minecraft.class_11285;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_6367;

/**
 * Fullscreen motion blur: each frame the previous frame, kept in a history target, is blended
 * over the main target, and the result is stored as the next frame's history.
 */
public final class MotionBlur {

    /**
     * One pass over three vertices with translucent blending, no depth test or depth write,
     * writing colour but not alpha.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("velredex", "pipeline/motion_blur"))
            .withVertexShader(class_2960.method_60655("velredex", "core/motion_blur"))
            .withFragmentShader(class_2960.method_60655("velredex", "core/motion_blur"))
            .withSampler("History")
            .withUniform("Blur", class_10789.field_60031)
            .withBlend(BlendFunction.TRANSLUCENT)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withCull(false)
            .withColorWrite(true, false)
            .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
            .build();

    private static class_276 history;
    private static class_11285 uniforms;
    /**
     * True only when history holds a frame that may be blended; every early exit and reset clears
     * it.
     */
    private static boolean valid;
    /**
     * Set after a graphics error and never cleared here, so render does nothing more from then on.
     */
    private static boolean failed;
    /**
     * Compared by identity to notice a level change.
     */
    private static Object level;
    /**
     * 0 after close, so the next elapsed time is huge and invalidates the history.
     */
    private static long lastFrame;
    private static float lastYaw;
    private static float lastPitch;

    private MotionBlur() {
    }

    /** Marks the blur history as stale so the next frame starts fresh. */
    public static void resetHistory() {
        valid = false;
    }

    /**
     * Frees both GPU objects and resets tracking state; failed, lastYaw and lastPitch keep their
     * values.
     */
    public static void close() {
        if (history != null) history.method_1238();
        if (uniforms != null) uniforms.close();
        history = null;
        uniforms = null;
        level = null;
        valid = false;
        lastFrame = 0L;
    }

    /** Applies the blur to the main target; see the class comment. */
    public static void render() {
        class_310 minecraft = class_310.method_1551();
        if (!PixoClient.on("motionblur") || minecraft.field_1687 == null) {
            close();
            return;
        }
        if (failed || minecraft.field_1755 != null || minecraft.method_18506() != null) {
            valid = false;
            return;
        }

        class_276 main = minecraft.method_1522();
        if (main.field_1482 < 1 || main.field_1481 < 1) {
            valid = false;
            return;
        }

        try {
            // Recreated when missing or when the main target size changes; close frees the old
            // pair first and clears valid.
            if (history == null || history.field_1482 != main.field_1482 || history.field_1481 != main.field_1481) {
                close();
                history = new class_6367("Velredex motion history",
                        main.field_1482, main.field_1481, false);
                // 16 bytes hold the four floats written at offsets 0, 4, 8 and 12.
                uniforms = new class_11285(() -> "Velredex blur parameters", 130, 16);
            }

            long now = System.nanoTime();
            // Seconds since the last processed frame; about 0.0167 at 60 frames per second.
            double elapsed = (now - lastFrame) / 1_000_000_000.0;
            // History from another level or after a long pause is not reused
            if (level != minecraft.field_1687 || elapsed > 0.25 || elapsed <= 0.0) {
                valid = false;
            }
            level = minecraft.field_1687;
            lastFrame = now;

            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            float yaw = minecraft.field_1773.method_19418().method_19330();
            float pitch = minecraft.field_1773.method_19418().method_19329();
            // Summed size of the yaw and pitch change since the last frame, used only in Camera
            // motion mode.
            float camera = Math.abs(class_3532.method_15393(yaw - lastYaw))
                    + Math.abs(pitch - lastPitch);

            if (valid) {
                // Strength is raised to elapsed times 60, so it applies per sixtieth of a second;
                // strength 0.5 at 30 fps gives 0.5 squared, 0.25.
                float persistence = (float) Math.pow(
                        PixoClient.number("motionblur", "strength"), elapsed * 60.0);
                if (PixoClient.text("motionblur", "mode").equals("Camera motion")) {
                    // 1.5 degrees of combined turn halves the persistence, and 3 or more leaves it
                    // whole.
                    persistence *= Math.clamp(camera / 3.0F, 0.0F, 1.0F);
                }
                try (GpuBuffer.MappedView mapped = encoder.mapBuffer(uniforms.method_71119(), false, true)) {
                    mapped.data().putFloat(0, persistence);
                    boolean directional = PixoClient.text("motionblur", "mode").equals("Camera motion");
                    // In Camera motion mode the yaw change over 180, clamped to ±0.015; otherwise
                    // 0.65 of a pixel in texture units, about 0.000339 for a 1920-wide target.
                    mapped.data().putFloat(4, directional
                            ? Math.clamp(class_3532.method_15393(yaw - lastYaw) / 180.0F, -0.015F, 0.015F)
                            : 0.65F / main.field_1482);
                    mapped.data().putFloat(8, directional
                            ? Math.clamp((pitch - lastPitch) / 180.0F, -0.015F, 0.015F)
                            : 0.65F / main.field_1481);
                    // The last float is 0 for Classic trails and 1 for every other mode.
                    mapped.data().putFloat(12, PixoClient.text("motionblur", "mode").equals("Classic trails")
                            ? 0.0F : 1.0F);
                }

                try (RenderPass pass = encoder.createRenderPass(
                        () -> "Velredex motion blur", main.method_71639(), OptionalInt.empty())) {
                    pass.setPipeline(PIPELINE);
                    pass.setUniform("Blur", uniforms.method_71119());
                    // Classic trails samples the history with nearest filtering, other modes with
                    // linear.
                    pass.bindTexture("History", history.method_71639(),
                            RenderSystem.getSamplerCache().method_75294(
                                    PixoClient.text("motionblur", "mode").equals("Classic trails")
                                            ? FilterMode.NEAREST : FilterMode.LINEAR));
                    pass.draw(0, 3);
                }
                uniforms.method_71121();
            }

            // Keep this frame as the history for the next one.
            encoder.copyTextureToTexture(main.method_30277(), history.method_30277(),
                    0, 0, 0, 0, 0, main.field_1482, main.field_1481);
            // Only a successful frame reaches here, so the next frame may blend, and the camera
            // angles are recorded only then.
            valid = true;
            lastYaw = yaw;
            lastPitch = pitch;
        } catch (RuntimeException exception) {
            // The motionblur config entry is disabled as well as failed being latched.
            failed = true;
            close();
            PixoClient.config().state("motionblur").enabled = false;
            PixoClient.LOG.error("Motion blur disabled after a graphics error", exception);
        }
    }
}
