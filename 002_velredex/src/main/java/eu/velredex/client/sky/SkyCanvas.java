/*
 * Draws pack-defined sky layers and replacement sun and moon quads into the main render target.
 * extract must run before draw each frame: it captures the level, camera, partial tick and sun
 * angle that draw and celestial read, and clears the drawn flag. draw walks the sky layers of the
 * current dimension, fades each toward whether its biome and height rule matches, optionally
 * rotates it with the clock and sun angle, and renders it on a textured cube. draw and celestial
 * both funnel into drawTexture, which turns the layer's blend name into a cached pipeline plus
 * colour and alpha multipliers. GPU meshes are built lazily on first use and released, with the
 * frame state, by close.
 */
package eu.velredex.client.sky;

import static eu.velredex.client.sky.EnvironmentPack.data;
import static eu.velredex.client.sky.EnvironmentPack.dimension;
import static eu.velredex.client.sky.EnvironmentPack.enabled;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class SkyCanvas {

    private static GpuBuffer cube;
    private static GpuBuffer sun;
    private static GpuBuffer moon;

    /**
     * One pipeline per blend name, built on first use and kept across close.
     */
    private static final Map<String, RenderPipeline> pipelines = new HashMap<>();
    /**
     * Fade per layer from 0 to 1, keyed by object identity so distinct layer instances never share
     * a value.
     */
    private static final Map<SkyLayer, Double> positionFade = new IdentityHashMap<>();
    private static ClientLevel level;
    private static Camera camera;
    private static float delta;
    private static float sunAngle;
    /**
     * Zero means no earlier frame, which makes the next draw use an elapsed time of 0.
     */
    private static long previousFrame;
    /**
     * True once any layer has been rendered since the last extract.
     */
    private static boolean drawn;

    public static void extract(ClientLevel next, Camera cam, float partial, float angle) {
        // On a level change fades and the frame clock restart, so every layer snaps to its current
        // target instead of fading in.
        if (level != next) {
            positionFade.clear();
            previousFrame = 0;
        }
        level = next;
        camera = cam;
        delta = partial;
        sunAngle = angle;
        drawn = false;
    }

    public static boolean drawn() {
        return drawn;
    }

    public static void draw() {
        if (data().skies().isEmpty() || !enabled("sky") || level == null || camera == null) {
            return;
        }
        long now = System.nanoTime();
        // Elapsed seconds are capped at 0.25, so a stall advances a fade by at most 0.25 /
        // transition.
        double elapsed = previousFrame == 0 ? 0 : Math.min(0.25, (now - previousFrame) / 1_000_000_000.0);
        previousFrame = now;
        BlockPos pos = camera.blockPosition();
        String biome = level.getBiome(pos).unwrapKey().map(k -> k.identifier().toString()).orElse("");
        int dimension = dimension();
        Minecraft mc = Minecraft.getInstance();

        for (SkyLayer layer : data().skies()) {
            if (layer.dimension() != dimension) continue;

            double target = layer.position(biome, pos.getY()) ? 1 : 0;
            // A layer with no stored fade starts at its target. Example of the step below:
            // transition 2 and elapsed 0.05 move fade by 0.025 per frame, so 0 reaches 1 after 2
            // seconds of such frames.
            double fade = positionFade.getOrDefault(layer, target);
            // step toward the target by at most elapsed / transition per frame
            fade = layer.transition() == 0 ? target : fade + Math.copySign(
                    Math.min(Math.abs(target - fade), elapsed / layer.transition()), target - fade);
            positionFade.put(layer, fade);

            float brightness = (float) (fade * layer.brightness(level.getOverworldClockTime(), delta,
                    level.getRainLevel(delta), level.getThunderLevel(delta)));
            // Near-invisible layers skip the render pass, and drawn stays false if every layer is
            // skipped.
            if (brightness < 0.0001f) continue;

            if (cube == null) cube = buildCube();
            // Copying the model-view matrix keeps the rotation from touching the shared stack.
            Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewStack());
            if (layer.rotate()) {
                // Turns are whole days since clock 18000 times the fractional part of speed, plus
                // the sun angle fraction times speed; clock 30000 and speed 1.5 give 2 * 0.5 = 1,
                // and sun angle PI adds 0.5 * 1.5, so 1.75 turns.
                double rotated = Math.floorDiv(level.getOverworldClockTime() + 18_000, 24_000)
                        * (layer.speed() % 1);
                rotated += sunAngle / (Math.PI * 2) * layer.speed();
                matrix.rotate((float) (rotated * Math.PI * 2), layer.ax(), layer.ay(), layer.az());
            }
            // 36 indices cover the cube's six quads at six indices each.
            drawTexture(layer, cube, matrix, brightness, 0, 36);
            drawn = true;
        }
    }

    private static void drawTexture(SkyLayer layer, GpuBuffer mesh, Matrix4f transform,
                                    float opacity, int offset, int count) {
        Minecraft mc = Minecraft.getInstance();
        String blend = layer.blend();
        // Blends other than add, alpha and replace fade through the RGB multiplier; multiply and
        // the three named ones fade through alpha. At opacity 0.5 "screen" yields (0.5, 0.5, 0.5,
        // 1) and "alpha" yields (1, 1, 1, 0.5).
        boolean rgb = !blend.equals("add") && !blend.equals("alpha") && !blend.equals("replace");
        float c = rgb ? opacity : 1;
        float a = blend.equals("multiply") || !rgb ? opacity : 1;
        GpuBufferSlice uniform = RenderSystem.getDynamicUniforms()
                .writeTransform(transform, new Vector4f(c, c, c, a));
        AbstractTexture texture = mc.getTextureManager().getTexture(layer.texture());
        RenderTarget targetBuffer = mc.gameRenderer.mainRenderTarget();
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);

        // The pass draws onto the main colour and depth targets without clearing either.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Custom sky",
                targetBuffer.getColorTextureView(), Optional.empty(),
                targetBuffer.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(pipelines.computeIfAbsent(blend, SkyCanvas::pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", uniform);
            pass.bindTexture("Sampler0", texture.getTextureView(), texture.getSampler());
            pass.setVertexBuffer(0, mesh.slice());
            // The sequential buffer supplies indices that turn each four-vertex quad into
            // triangles, sized for count.
            pass.setIndexBuffer(indices.getBuffer(count), indices.type());
            pass.drawIndexed(count, 1, 0, offset, 0);
        }
    }

    public static boolean celestial(String type, int phase, PoseStack pose, float brightness) {
        if (!enabled("sky") || level == null) return false;
        // Celestial layers are keyed by dimension number and type, such as "0:moon_phases".
        SkyLayer layer = data().celestials().get(dimension() + ":" + type);
        if (layer == null) return false;
        // Only "moon_phases" uses the eight-phase moon mesh; any other type uses the single sun
        // quad.
        boolean isMoon = type.equals("moon_phases");
        if (isMoon && moon == null) moon = celestialMesh(true);
        if (!isMoon && sun == null) sun = celestialMesh(false);
        float size = isMoon ? 20 : 30;
        // The flat unit quad is lifted 100 units and widened to 20 (moon) or 30 (sun) while y
        // stays 1, since the quad lies at y = 0.
        Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewStack())
                .mul(pose.last().pose())
                .translate(0, 100, 0)
                .scale(size, 1, size);
        drawTexture(layer, isMoon ? moon : sun, matrix, brightness,
                isMoon ? Math.floorMod(phase, 8) * 4 : 0, 6);
        return true;
    }

    /**
     * Builds one quad for the sun, or eight for the moon with UVs tiling a 4 by 2 grid; moon phase
     * 5 spans u 0.25 to 0.5 and v 0.5 to 1.
     */
    private static GpuBuffer celestialMesh(boolean moon) {
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(
                (moon ? 32 : 4) * DefaultVertexFormat.POSITION_TEX.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            for (int phase = 0; phase < (moon ? 8 : 1); phase++) {
                for (int corner = 0; corner < 4; corner++) {
                    boolean right = corner >= 2;
                    boolean bottom = corner == 1 || corner == 2;
                    float u = moon ? (phase % 4 + (right ? 1 : 0)) / 4f : right ? 1 : 0;
                    float v = moon ? (phase / 4 + (bottom ? 1 : 0)) / 2f : bottom ? 1 : 0;
                    builder.addVertex(right ? 1 : -1, 0, bottom ? 1 : -1).setUv(u, v);
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Custom celestial", 32,
                        mesh.vertexBuffer());
            }
        }
    }

    /**
     * Every pipeline reuses the position_tex shaders with no depth state and no culling, differing
     * only in colour blending. "replace" uses the default target state, and names not listed,
     * including "add", fall to the default branch.
     */
    private static RenderPipeline pipeline(String blend) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("velredex", "pipeline/sky_" + blend))
                .withVertexShader("core/position_tex")
                .withFragmentShader("core/position_tex")
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                        .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                        .withSampler("Sampler0")
                        .build())
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(Optional.empty())
                .withCull(false);
        if (blend.equals("replace")) {
            builder.withColorTargetState(ColorTargetState.DEFAULT);
        } else {
            BlendFunction function = switch (blend) {
                case "alpha" -> BlendFunction.TRANSLUCENT;
                case "multiply" -> new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ONE_MINUS_SRC_ALPHA);
                case "overlay" -> new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.SRC_COLOR);
                case "screen" -> new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_COLOR);
                case "dodge" -> BlendFunction.ADDITIVE;
                case "burn" -> new BlendFunction(BlendFactor.ZERO, BlendFactor.ONE_MINUS_SRC_COLOR);
                case "subtract" -> new BlendFunction(BlendFactor.ONE_MINUS_DST_COLOR, BlendFactor.ZERO);
                default -> BlendFunction.LIGHTNING;
            };
            builder.withColorTargetState(new ColorTargetState(function));
        }
        return builder.build();
    }

    /**
     * Builds a 200-unit cube around the origin: each face is a quad at y = -100 rotated into
     * place, and face 4 keeps the base rotation only. UVs tile a 3 by 2 grid, column face % 3 and
     * row face / 3, so face 4 spans u 1/3 to 2/3 and v 0.5 to 1.
     */
    private static GpuBuffer buildCube() {
        float halfPi = 1.5707964F;
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(
                24 * DefaultVertexFormat.POSITION_TEX.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            for (int face = 0; face < 6; face++) {
                Matrix4f matrix = new Matrix4f().rotateX(halfPi).rotateZ(-halfPi);
                switch (face) {
                    case 1 -> matrix.rotateX(halfPi);
                    case 2 -> matrix.rotateZ(2 * halfPi);
                    case 3 -> matrix.rotateZ(3 * halfPi);
                    case 0 -> matrix.rotateX(-halfPi);
                    case 5 -> matrix.rotateZ(halfPi);
                }
                float u = (face % 3) / 3f;
                float v = (face / 3) / 2f;
                for (int corner = 0; corner < 4; corner++) {
                    boolean right = corner >= 2;
                    boolean bottom = corner == 1 || corner == 2;
                    builder.addVertex(matrix, right ? 100 : -100, -100, bottom ? 100 : -100)
                            .setUv(u + (right ? 1 / 3f : 0), v + (bottom ? 1 / 2f : 0));
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Custom sky cube", 32,
                        mesh.vertexBuffer());
            }
        }
    }

    /**
     * Releases the GPU meshes and resets frame state, so the next extract starts fresh.
     */
    public static void close() {
        if (cube != null) {
            cube.close();
            cube = null;
        }
        if (sun != null) {
            sun.close();
            sun = null;
        }
        if (moon != null) {
            moon.close();
            moon = null;
        }
        positionFade.clear();
        level = null;
        camera = null;
        previousFrame = 0;
        drawn = false;
    }

    private SkyCanvas() {}
}
