/*
 * Blends each frame with a copy of the previous one to produce motion blur. render runs once per
 * frame. If the feature or the level is off, it frees everything. While a screen or overlay is
 * open it skips blending. Otherwise it sizes a history texture and a uniform ring buffer to the
 * main target, draws the history over the target with a time-scaled persistence when history is
 * valid, then copies the result back into history. The static fields carry state from frame to
 * frame. resetHistory lets other code force one unblended frame, and a graphics error sets failed
 * and turns the feature off in the config.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import eu.velredex.client.PixoClient;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.resources.Identifier;

public final class MotionBlur {
    /**
     * One full-screen pass that samples "History", reads the "Blur" uniform, and blends
     * translucently into an RGBA8 target with no depth state and no culling.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withLocation(Identifier.fromNamespaceAndPath("velredex", "pipeline/motion_blur"))
        .withVertexShader(Identifier.fromNamespaceAndPath("velredex", "core/motion_blur"))
        .withFragmentShader(Identifier.fromNamespaceAndPath("velredex", "core/motion_blur"))
        .withBindGroupLayout(BindGroupLayout.builder().withSampler("History").withUniform("Blur", UniformType.UNIFORM_BUFFER).build())
        .withColorTargetState(new ColorTargetState(java.util.Optional.of(BlendFunction.TRANSLUCENT),
            GpuFormat.RGBA8_UNORM, 7))
        .withDepthStencilState(java.util.Optional.empty())
        .withCull(false)
        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
        .build();

    private static RenderTarget history;
    private static MappableRingBuffer uniforms;
    /**
     * True only when history holds the previous frame of the same level. When false, the next
     * render skips blending and only captures.
     */
    private static boolean valid;
    /**
     * Set after a graphics exception and never cleared here, so render returns early on every
     * later call.
     */
    private static boolean failed;
    private static Object level;
    /**
     * nanoTime of the last captured frame. Resetting it to 0 in close makes the next elapsed time
     * huge, which drops valid.
     */
    private static long lastFrame;

    public static void resetHistory() {
        valid = false;
    }

    /**
     * Frees the GPU resources and resets the per-frame state but leaves failed alone. It is called
     * when the feature turns off, when the size changes and after an error.
     */
    public static void close() {
        if (history != null) history.destroyBuffers();
        if (uniforms != null) uniforms.close();
        history = null;
        uniforms = null;
        level = null;
        valid = false;
        lastFrame = 0;
    }

    public static void render() {
        var client = Minecraft.getInstance();
        if (!PixoClient.on("motionblur") || client.level == null) {
            close();
            return;
        }
        // Invalidating here means the first frame after a screen closes is captured, not blended
        // with a stale image.
        if (failed || client.gui.screen() != null || client.gui.overlay() != null) {
            valid = false;
            return;
        }

        RenderTarget target = client.gameRenderer.mainRenderTarget();
        if (target.width < 1 || target.height < 1) {
            valid = false;
            return;
        }

        try {
            // On a resize, close frees the old texture and buffer first and also clears valid and
            // lastFrame, so the new history is filled before it is blended.
            if (history == null || history.width != target.width || history.height != target.height) {
                close();
                history = new TextureTarget("Velredex motion history", target.width, target.height, false,
                    GpuFormat.RGBA8_UNORM);
                uniforms = new MappableRingBuffer(() -> "Velredex blur parameters", 130, 16);
            }

            long now = System.nanoTime();
            double seconds = (now - lastFrame) / 1_000_000_000.0;
            // Example: a 0.4 s stall, the first frame after close (lastFrame 0), a non-positive
            // delta or a level change all discard history for this frame.
            if (level != client.level || seconds > 0.25 || seconds <= 0.0) valid = false;
            level = client.level;
            lastFrame = now;

            var encoder = RenderSystem.getDevice().createCommandEncoder();
            if (valid) {
                // strength raised to seconds*60 keeps the decay per 1/60 s independent of frame
                // rate. With strength 0.8 at 30 fps (about 0.0333 s) persistence is 0.8^2 = 0.64,
                // and at 60 fps it is 0.8.
                float persistence = (float) Math.pow(PixoClient.number("motionblur", "strength"), seconds * 60);
                // Only the float at offset 0 of the current ring slot is written.
                try (var mapped = uniforms.currentBuffer().map(false, true)) {
                    mapped.data().putFloat(0, persistence);
                }

                try (RenderPass pass = encoder.createRenderPass(() -> "Velredex motion blur",
                    target.getColorTextureView(), java.util.Optional.empty())) {
                    pass.setPipeline(PIPELINE);
                    pass.setUniform("Blur", uniforms.currentBuffer());
                    pass.bindTexture("History", history.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                    // One triangle of three vertices, with no vertex buffer bound.
                    pass.draw(3, 1, 0, 0);
                }
                // Rotating after the pass makes the next frame map a different slot.
                uniforms.rotate();
            }

            // The copy happens after blending, so history holds the blended output and trails
            // build up over several frames.
            encoder.copyTextureToTexture(target.getColorTexture(), history.getColorTexture(),
                0, 0, 0, 0, 0, target.width, target.height);
            valid = true;
        } catch (RuntimeException e) {
            failed = true;
            close();
            PixoClient.config().state("motionblur").enabled = false;
            PixoClient.LOG.error("Motion blur disabled after a graphics error", e);
        }
    }

    private MotionBlur() {
    }
}
