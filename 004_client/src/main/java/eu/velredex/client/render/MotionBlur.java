/*
 * Blends the previous frame over the current game image once per frame. It then copies the result
 * into a history texture, so the next frame blends over an already blurred image and trails fade
 * geometrically. render owns a history target and a ring of uniform buffers; both are recreated
 * when the game target changes size and freed by close. The valid flag says whether history holds
 * a frame worth blending, and all state is static and shared between calls. Any runtime error
 * latches failed, frees resources and turns the feature off in the config.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;

import eu.velredex.client.PixoClient;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.resources.Identifier;

/**
 * Full-frame blending through a render pass. It samples the previous frame,
 * draws it back into the game target, then stores that composite for the next frame.
 */
public final class MotionBlur {
    /**
     * Samples History as a texture and reads the retained factor from the Blur buffer. Translucent
     * blending mixes the result into the target, with no depth test and no culling.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withLocation(Identifier.fromNamespaceAndPath("velredex", "pipeline/motion_blur"))
        .withVertexShader(Identifier.fromNamespaceAndPath("velredex", "core/motion_blur"))
        .withFragmentShader(Identifier.fromNamespaceAndPath("velredex", "core/motion_blur"))
        .withBindGroupLayout(BindGroupLayout.builder()
            .withUniform("History", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("Blur", UniformType.UNIFORM_BUFFER)
            .build())
        .withColorTargetState(new ColorTargetState(
            Optional.of(BlendFunction.TRANSLUCENT),
            GpuFormat.RGBA8_UNORM,
            7 // color write mask
        ))
        .withDepthStencilState(Optional.empty())
        .withCull(false)
        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
        .build();

    private static RenderTarget history;
    private static MappableRingBuffer uniforms;
    /**
     * True once history holds a copy of the previous frame; cleared whenever that frame cannot be
     * blended.
     */
    private static boolean valid;
    /**
     * Once set, render returns before any GPU work for as long as the flag stays set; close does
     * not clear it.
     */
    private static boolean failed;
    /**
     * Compared by reference to detect a change of world.
     */
    private static Object level;
    private static long lastFrame;

    public static void resetHistory() {
        valid = false;
    }

    /**
     * Frees the GPU objects and clears frame state, so the next render starts from a fresh
     * history.
     */
    public static void close() {
        if (history != null) history.destroyBuffers();
        if (uniforms != null) uniforms.close();
        history = null;
        uniforms = null;
        level = null;
        valid = false;
        lastFrame = 0L;
    }

    public static void render() {
        var mc = Minecraft.getInstance();
        if (!PixoClient.on("motionblur") || mc.level == null) {
            close();
            return;
        }
        // An open screen or overlay invalidates history but keeps the buffers for reuse.
        if (failed || mc.gui.screen() != null || mc.gui.overlay() != null) {
            valid = false;
            return;
        }
        RenderTarget game = mc.gameRenderer.mainRenderTarget();
        if (game.width < 1 || game.height < 1) {
            valid = false;
            return;
        }

        try {
            // History of a different size cannot receive the copy, so close runs first to release
            // the old buffers.
            if (history == null || history.width != game.width || history.height != game.height) {
                close();
                history = new TextureTarget(
                    "Velredex motion history",
                    game.width,
                    game.height,
                    GpuFormat.RGBA8_UNORM,
                    null
                );
                uniforms = new MappableRingBuffer(() -> "Velredex blur parameters", 130, 16);
            }

            long now = System.nanoTime();
            double delta = (now - lastFrame) / 1_000_000_000.0;
            // A gap over a quarter second, a clock that did not advance, or a new world would
            // blend a stale frame, so blending is skipped this frame.
            if (level != mc.level || delta > 0.25 || delta <= 0.0) valid = false;
            level = mc.level;
            lastFrame = now;

            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            if (valid) {
                // Scales the per-frame strength to elapsed time. With strength 0.5, this gives 0.5
                // at 60 fps, 0.25 at 30 fps and about 0.71 at 120 fps.
                float retained = (float)Math.pow(PixoClient.number("motionblur", "strength"), delta * 60.0);
                try (GpuBufferSlice.MappedView mapped = uniforms.currentBuffer().map(false, true)) {
                    mapped.data().putFloat(0, retained);
                }
                try (RenderPass pass = encoder.createRenderPass(
                    () -> "Velredex motion blur",
                    game.getColorTextureView(),
                    Optional.empty()
                )) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
                    pass.setUniform("Blur", uniforms.currentBuffer());
                    pass.setUniform(
                        "History",
                        history.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
                    );
                    pass.draw(3, 1, 0, 0);
                }
                // Advances the ring, so the next frame writes a different buffer from the one just
                // submitted.
                uniforms.rotate();
            }
            // The copy runs after the blend, so history holds the composite. It also runs on
            // frames that skipped blending, which seeds history for the next frame.
            encoder.copyTextureToTexture(
                game.getColorTexture(),
                history.getColorTexture(),
                0,
                0,
                0,
                0,
                0,
                game.width,
                game.height
            );
            valid = true;
        } catch (RuntimeException error) {
            failed = true;
            close();
            // Switches the option off in the config; with failed set, later calls return early.
            PixoClient.config().state("motionblur").enabled = false;
            PixoClient.LOG.error("Motion blur disabled after a graphics error", error);
        }
    }

    private MotionBlur() {
    }
}
