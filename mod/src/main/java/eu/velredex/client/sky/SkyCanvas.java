/*
 * Draws custom textured sky layers and replacement sun and moon quads from EnvironmentPack data
 * onto the main render target. extract is called first each frame to record the level, camera,
 * partial tick and sun angle and to clear the drawn flag. draw then walks the sky layers of the
 * current dimension, fades each toward whether the camera's biome and height match it, and renders
 * a shared cube mesh through drawTexture. celestial draws a single sun or moon quad the same way
 * and reports whether it did. Meshes and per-blend pipelines are built on first use; close frees
 * the meshes and resets the per-level state.
 */
package eu.velredex.client.sky;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SkyCanvas {
    private static GpuBuffer cube;
    private static GpuBuffer sun;
    private static GpuBuffer moon;
    /**
     * Pipelines keyed by blend name, built on first use by pipeline() and reused for every later
     * draw with that name.
     */
    private static final Map<String, RenderPipeline> pipelines = new HashMap<>();
    /**
     * Per-layer fade factor between 0 and 1, keyed by identity; cleared on level change or close
     * so layers start again at their target.
     */
    private static final Map<SkyLayer, Double> positionFade = new IdentityHashMap<>();
    private static ClientLevel level;
    private static Camera camera;
    private static float delta;
    private static float sunAngle;
    /**
     * System.nanoTime of the last draw, or 0 when there is none, which makes the next draw use
     * zero elapsed time.
     */
    private static long previousFrame;
    private static boolean drawn;

    public static void extract(ClientLevel next, Camera cam, float partial, float angle) {
        // Changing level discards fades and the frame clock, so layers in the new level snap to
        // their target instead of fading from stale values.
        if (level != next) {
            positionFade.clear();
            previousFrame = 0L;
        }
        level = next;
        camera = cam;
        delta = partial;
        sunAngle = angle;
        // Reset here and set by draw once any layer renders, so drawn() reflects only the current
        // frame.
        drawn = false;
    }

    public static boolean drawn() {
        return drawn;
    }

    public static void draw() {
        if (EnvironmentPack.data().skies().isEmpty() || !EnvironmentPack.enabled("sky")
                || level == null || camera == null) {
            return;
        }
        long now = System.nanoTime();
        // Elapsed seconds, capped at 0.25 so a long stall cannot finish a fade in one step; a 16.7
        // ms frame gives 0.0167.
        double elapsed = previousFrame == 0L ? 0.0 : Math.min(0.25, (now - previousFrame) / 1.0e9);
        previousFrame = now;
        BlockPos pos = camera.blockPosition();
        String biome = level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
        int dimension = EnvironmentPack.dimension();
        Minecraft.getInstance();
        for (SkyLayer layer : EnvironmentPack.data().skies()) {
            if (layer.dimension() != dimension) {
                continue;
            }
            double target = layer.position(biome, pos.getY()) ? 1.0 : 0.0;
            // A layer with no stored fade starts at its target, so it appears or vanishes at once
            // the first time it is seen.
            double fade = positionFade.getOrDefault(layer, target);
            // Steps fade toward target by at most elapsed/transition without overshooting, or
            // snaps when transition is 0; with transition 2, elapsed 0.5, fade 0 and target 1 the
            // result is 0.25.
            fade = layer.transition() == 0.0 ? target : fade
                    + Math.copySign(Math.min(Math.abs(target - fade), elapsed / layer.transition()), target - fade);
            positionFade.put(layer, fade);
            float opacity = (float) (fade * layer.brightness(
                    level.getOverworldClockTime(), delta, level.getRainLevel(delta), level.getThunderLevel(delta)));
            // Layers whose combined fade and brightness are effectively zero are not drawn and do
            // not set drawn.
            if (opacity < 0.0001f) {
                continue;
            }
            if (cube == null) {
                cube = buildCube();
            }
            Matrix4f transform = new Matrix4f(RenderSystem.getModelViewMatrix());
            if (layer.rotate()) {
                // Adds a whole-day term and a fraction of a turn from the sun angle, both scaled
                // by speed, then converts turns to radians. Clock time 30000 gives floorDiv(48000,
                // 24000) = 2 days; with speed 1.5, speed % 1 is 0.5, so days is 1.0 turn. For
                // whole-number speeds the day term is zero, since full turns per day leave the
                // orientation unchanged.
                double days = Math.floorDiv(level.getOverworldClockTime() + 18000L, 24000)
                        * (layer.speed() % 1.0);
                transform.rotate((float) ((days + sunAngle / (Math.PI * 2.0) * layer.speed()) * Math.PI * 2.0),
                        layer.ax(), layer.ay(), layer.az());
            }
            // Draws all 24 cube vertices as 6 quads of 6 indices each.
            drawTexture(layer, cube, transform, opacity, 0, 36);
            drawn = true;
        }
    }

    /**
     * Renders count indices of mesh with the layer's texture and blend pipeline, offset shifting
     * which vertices the indices address. Opacity goes into the color modulator: add, alpha and
     * replace keep white color and put it in alpha; every other blend scales the color, and
     * multiply also scales alpha. At opacity 0.5, add gives (1,1,1,0.5), screen gives
     * (0.5,0.5,0.5,1) and multiply gives all 0.5.
     */
    private static void drawTexture(SkyLayer layer, GpuBuffer mesh, Matrix4f transform, float opacity, int offset, int count) {
        Minecraft mc = Minecraft.getInstance();
        String blend = layer.blend();
        boolean rgb = !blend.equals("add") && !blend.equals("alpha") && !blend.equals("replace");
        float color = rgb ? opacity : 1.0f;
        float alpha = blend.equals("multiply") || !rgb ? opacity : 1.0f;
        GpuBufferSlice uniform = RenderSystem.getDynamicUniforms().writeTransform(
                transform, new Vector4f(color, color, color, alpha), new Vector3f(), new Matrix4f());
        AbstractTexture texture = mc.getTextureManager().getTexture(layer.texture());
        RenderTarget targetBuffer = mc.getMainRenderTarget();
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        // Empty clear values leave the existing color and depth in place, so the sky is drawn over
        // what is already there.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Custom sky",
                targetBuffer.getColorTextureView(), OptionalInt.empty(),
                targetBuffer.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(pipelines.computeIfAbsent(blend, SkyCanvas::pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", uniform);
            pass.bindTexture("Sampler0", texture.getTextureView(), texture.getSampler());
            pass.setVertexBuffer(0, mesh);
            // The shared sequential quad index buffer is sized for at least count indices.
            pass.setIndexBuffer(indices.getBuffer(count), indices.type());
            pass.drawIndexed(offset, 0, count, 1);
        }
    }

    /**
     * Draws the pack's sun or moon for the current dimension, looked up as "<dimension>:<type>",
     * and returns false when sky is disabled, no level is set or no such layer exists, leaving the
     * caller to draw its own. Only "moon_phases" selects the moon mesh; any other type uses the
     * sun mesh. The quad sits 100 units up the pose's y axis, with half-width 30 for the sun and
     * 20 for the moon.
     */
    public static boolean celestial(String type, int phase, PoseStack pose, float brightness) {
        if (!EnvironmentPack.enabled("sky") || level == null) {
            return false;
        }
        SkyLayer layer = EnvironmentPack.data().celestials().get(EnvironmentPack.dimension() + ":" + type);
        if (layer == null) {
            return false;
        }
        boolean isMoon = type.equals("moon_phases");
        if (isMoon && moon == null) {
            moon = celestialMesh(true);
        }
        if (!isMoon && sun == null) {
            sun = celestialMesh(false);
        }
        float size = isMoon ? 20.0f : 30.0f;
        Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.last().pose())
                .translate(0.0f, 100.0f, 0.0f).scale(size, 1.0f, size);
        // For the moon, floorMod picks one of 8 phase quads of 4 vertices each: phases 1 and 9
        // both start at vertex 4, and phase -1 starts at vertex 28. Six indices draw that single
        // quad.
        drawTexture(layer, isMoon ? moon : sun, matrix, brightness,
                isMoon ? Math.floorMod(phase, 8) * 4 : 0, 6);
        return true;
    }

    /**
     * Builds flat quads in the y=0 plane spanning -1..1 in x and z. The moon gets 8 quads over a
     * texture split into 4 columns and 2 rows, phase 5 using column 1, row 1 (u 0.25..0.5, v
     * 0.5..1); the sun gets one quad covering the whole texture.
     */
    private static GpuBuffer celestialMesh(boolean moon) {
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(
                (moon ? 32 : 4) * DefaultVertexFormat.POSITION_TEX.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            for (int phase = 0; phase < (moon ? 8 : 1); phase++) {
                for (int corner = 0; corner < 4; corner++) {
                    boolean right = corner >= 2;
                    boolean bottom = corner == 1 || corner == 2;
                    float u = moon ? (phase % 4 + (right ? 1 : 0)) / 4.0f : (right ? 1.0f : 0.0f);
                    float v = moon ? (phase / 4 + (bottom ? 1 : 0)) / 2.0f : (bottom ? 1.0f : 0.0f);
                    builder.addVertex(right ? 1.0f : -1.0f, 0.0f, bottom ? 1.0f : -1.0f).setUv(u, v);
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Custom celestial",
                        GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
            }
        }
    }

    /**
     * Creates a position_tex pipeline with an empty depth stencil state and culling off, so faces
     * draw whichever way they face. replace sets no color target state; each other name maps to a
     * blend function.
     */
    private static RenderPipeline pipeline(String blend) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("velredex", "pipeline/sky_" + blend))
                .withVertexShader("core/position_tex").withFragmentShader("core/position_tex")
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler0").withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS)
                .withDepthStencilState(Optional.empty()).withCull(false);
        if (!blend.equals("replace")) {
            BlendFunction function = switch (blend) {
                case "alpha" -> BlendFunction.TRANSLUCENT;
                case "multiply" -> new BlendFunction(SourceFactor.DST_COLOR, DestFactor.ONE_MINUS_SRC_ALPHA);
                case "screen" -> new BlendFunction(SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_COLOR);
                case "overlay" -> new BlendFunction(SourceFactor.DST_COLOR, DestFactor.SRC_COLOR);
                case "dodge" -> BlendFunction.ADDITIVE;
                case "burn" -> new BlendFunction(SourceFactor.ZERO, DestFactor.ONE_MINUS_SRC_COLOR);
                case "subtract" -> new BlendFunction(SourceFactor.ONE_MINUS_DST_COLOR, DestFactor.ZERO);
                // Of the names SkyLayer.parse accepts, only "add" reaches this branch.
                default -> BlendFunction.LIGHTNING;
            };
            builder.withColorTargetState(new ColorTargetState(function));
        }
        return builder.build();
    }

    /**
     * Builds six 200-unit squares by rotating the same square at y=-100, one per face, giving a
     * cube around the origin. Textures use a 3-by-2 grid: face f takes column f % 3 and row f / 3,
     * so face 4 maps u 1/3..2/3 and v 0.5..1. Face 4 keeps only the base rotation.
     */
    private static GpuBuffer buildCube() {
        float halfPi = (float) (Math.PI / 2.0);
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(24 * DefaultVertexFormat.POSITION_TEX.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            for (int face = 0; face < 6; face++) {
                Matrix4f matrix = new Matrix4f().rotateX(halfPi).rotateZ(-halfPi);
                switch (face) {
                    case 0 -> matrix.rotateX(-halfPi);
                    case 1 -> matrix.rotateX(halfPi);
                    case 2 -> matrix.rotateZ(2.0f * halfPi);
                    case 3 -> matrix.rotateZ(3.0f * halfPi);
                    case 5 -> matrix.rotateZ(halfPi);
                    default -> {
                    }
                }
                float u = face % 3 / 3.0f;
                float v = face / 3 / 2.0f;
                for (int corner = 0; corner < 4; corner++) {
                    boolean right = corner >= 2;
                    boolean bottom = corner == 1 || corner == 2;
                    builder.addVertex(matrix, right ? 100.0f : -100.0f, -100.0f, bottom ? 100.0f : -100.0f)
                            .setUv(u + (right ? 1.0f / 3.0f : 0.0f), v + (bottom ? 0.5f : 0.0f));
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Custom sky cube", GpuBuffer.USAGE_VERTEX,
                        mesh.vertexBuffer());
            }
        }
    }

    /**
     * Frees the meshes so the next draw rebuilds them, and clears level and camera so drawing
     * stops until extract is called again.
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
        previousFrame = 0L;
        drawn = false;
    }

    private SkyCanvas() {
    }
}
