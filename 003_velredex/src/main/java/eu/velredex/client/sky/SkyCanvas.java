/*
 * Renders the configured sky layers each frame, and draws replacement sun and moon quads. extract
 * must run before draw or celestial in a frame: it stores the level, camera, partial tick and sun
 * angle in static fields and clears the drawn flag. draw walks each sky layer of the current
 * dimension and eases a per-layer fade toward whether the camera's biome and height match. It then
 * draws the textured cube at the combined opacity. Meshes and blend pipelines are built lazily and
 * cached, and close releases the meshes and the per-level state.
 */
package eu.velredex.client.sky;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.class_1044;
import net.minecraft.class_10789;
import net.minecraft.class_2338;
import net.minecraft.class_276;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SkyCanvas {
    /**
     * GPU meshes are built on first use and released in close: the cube holds 24 vertices (six
     * faces), the sun 4 and the moon 32 (eight phases).
     */
    private static GpuBuffer cube, sun, moon;
    /**
     * One pipeline per blend name, built by pipeline the first time that name is requested.
     */
    private static final Map<String, RenderPipeline> pipelines = new HashMap<>();
    /**
     * Current fade per layer, keyed by identity so that equal records keep separate fades; values
     * stay within 0..1 because each step stops at its target.
     */
    private static final Map<SkyLayer, Double> positionFade = new IdentityHashMap<>();
    private static class_638 level;
    private static class_4184 camera;
    private static float delta, sunAngle;
    /**
     * System.nanoTime of the previous draw, or 0 when there is none, which makes the next frame's
     * elapsed time zero.
     */
    private static long previousFrame;
    /**
     * Set by draw once any layer is rendered; cleared by extract and close.
     */
    private static boolean drawn;

    public static void extract(class_638 next, class_4184 lens, float partial, float angle) {
        // A new level discards stored fades and the frame time, so layers restart at their target
        // state without easing.
        if (level != next) {
            positionFade.clear();
            previousFrame = 0L;
        }
        level = next;
        camera = lens;
        delta = partial;
        sunAngle = angle;
        drawn = false;
    }

    public static boolean drawn() {
        return drawn;
    }

    public static void draw() {
        // Nothing is drawn when no layers exist, the sky option is off, or extract has not yet
        // supplied a level and camera.
        if (EnvironmentPack.data().skies().isEmpty() || !EnvironmentPack.enabled("sky")
                || level == null || camera == null) {
            return;
        }
        long now = System.nanoTime();
        // Elapsed seconds since the last draw, capped at 0.25 so that a long pause moves a fade by
        // at most a quarter of its transition; e.g. a 16 ms frame gives 0.016.
        double elapsed = previousFrame == 0L ? 0.0 : Math.min(0.25, (now - previousFrame) / 1_000_000_000.0);
        previousFrame = now;
        class_2338 pos = camera.method_19328();
        // Biome key at the camera block as text, or empty when the Optional holds no key, in which
        // case only layers with no biome list can match.
        String biome = level.method_23753(pos).method_40230()
                .map(key -> key.method_29177().toString()).orElse("");
        int dimension = EnvironmentPack.dimension();
        class_310.method_1551();
        for (SkyLayer layer : EnvironmentPack.data().skies()) {
            if (layer.dimension() != dimension) {
                continue;
            }
            // The target is 1 when the layer's biome and height rules accept the camera position,
            // otherwise 0.
            double target = layer.position(biome, pos.method_10264()) ? 1.0 : 0.0;
            // A layer seen for the first time starts at its target, so it shows or stays hidden
            // with no fade-in.
            double fade = positionFade.getOrDefault(layer, target);
            // Step the fade toward its target, covering the full range in `transition` seconds
            fade = layer.transition() == 0.0
                    ? target
                    : fade + Math.copySign(Math.min(Math.abs(target - fade), elapsed / layer.transition()), target - fade);
            // Worked step: with transition 2, fade 0, target 1 and a 0.1 s frame, the fade becomes
            // 0.05; the step is clamped to the remaining distance, so it never overshoots.
            positionFade.put(layer, fade);
            // Opacity is the position fade times the layer's day, time and weather brightness;
            // below 0.0001 the layer is skipped, and the cube is not built for it.
            float opacity = (float) (fade * layer.brightness(
                    level.method_8532(), delta, level.method_8430(delta), level.method_8478(delta)));
            if (opacity < 0.0001F) {
                continue;
            }
            if (cube == null) {
                cube = buildCube();
            }
            Matrix4f transform = new Matrix4f(RenderSystem.getModelViewMatrix());
            if (layer.rotate()) {
                // Whole days are counted from the value plus 18000, and only the fractional part
                // of speed scales them, so a whole-number speed adds no per-day offset; e.g. value
                // 6000 and speed 1.5 give 1 day times 0.5 = 0.5 turns.
                double days = Math.floorDiv(level.method_8532() + 18_000L, 24_000) * (layer.speed() % 1.0);
                // The sun angle over 2π, times speed, adds the turns within the day, and the sum
                // in turns is converted to radians; e.g. continuing with angle π, 0.5 + 0.75 =
                // 1.25 turns.
                transform.rotate((float) ((days + sunAngle / (Math.PI * 2.0) * layer.speed()) * Math.PI * 2.0),
                        layer.ax(), layer.ay(), layer.az());
            }
            // 36 indices cover all six faces at six per quad.
            drawTexture(layer, cube, transform, opacity, 0, 36);
            drawn = true;
        }
    }

    /**
     * Draws count indices of mesh in one render pass on the main target, with the cached pipeline
     * for the layer's blend mode and a uniform carrying the transform and a tint. For add, alpha
     * and replace the tint is white and opacity goes into alpha. Every other mode scales the
     * colour by opacity, and multiply also puts opacity in alpha.
     */
    private static void drawTexture(SkyLayer layer, GpuBuffer mesh, Matrix4f transform, float opacity, int offset, int count) {
        class_310 mc = class_310.method_1551();
        String blend = layer.blend();
        boolean rgb = !blend.equals("add") && !blend.equals("alpha") && !blend.equals("replace");
        float color = rgb ? opacity : 1.0F;
        // E.g. with opacity 0.4, add gives (1,1,1,0.4), screen gives (0.4,0.4,0.4,1) and multiply
        // gives (0.4,0.4,0.4,0.4).
        float alpha = !blend.equals("multiply") && rgb ? 1.0F : opacity;
        GpuBufferSlice uniform = RenderSystem.getDynamicUniforms().method_71106(
                transform, new Vector4f(color, color, color, alpha), new Vector3f(), new Matrix4f());
        class_1044 texture = mc.method_1531().method_4619(layer.texture());
        class_276 targetBuffer = mc.method_1522();
        // Index data comes from the shared sequential buffer for this draw mode, not from the
        // mesh, so meshes store only vertices.
        RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Custom sky",
                targetBuffer.method_71639(), OptionalInt.empty(), targetBuffer.method_71640(), OptionalDouble.empty())) {
            pass.setPipeline(pipelines.computeIfAbsent(blend, SkyCanvas::pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", uniform);
            pass.bindTexture("Sampler0", texture.method_71659(), texture.method_75484());
            pass.setVertexBuffer(0, mesh);
            pass.setIndexBuffer(indices.method_68274(count), indices.method_31924());
            pass.drawIndexed(offset, 0, count, 1);
        }
    }

    /**
     * Draws the layer registered under dimension:type in place of the sun or moon; false means
     * nothing was drawn because the sky option is off, no level was extracted, or no such layer
     * exists. The type moon_phases selects the moon mesh, and any other type selects the sun mesh.
     * The quad sits 100 units along the pose's local y, with half-width 20 for the moon or 30 for
     * the sun, and brightness is used directly as opacity.
     */
    public static boolean celestial(String type, int phase, class_4587 pose, float brightness) {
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
        float size = isMoon ? 20.0F : 30.0F;
        Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(pose.method_23760().method_23761())
                .translate(0.0F, 100.0F, 0.0F)
                .scale(size, 1.0F, size);
        // The moon phase wraps into 0..7, and each phase quad starts 4 vertices after the last;
        // e.g. phase -1 gives 7 and offset 28.
        drawTexture(layer, isMoon ? moon : sun, matrix, brightness, isMoon ? Math.floorMod(phase, 8) * 4 : 0, 6);
        return true;
    }

    /**
     * Builds unit half-size quads in the y=0 plane: one covering the whole texture for the sun, or
     * eight for the moon, where phase p takes column p%4 and row p/4; e.g. phase 5 spans u
     * 0.25..0.5 and v 0.5..1.
     */
    private static GpuBuffer celestialMesh(boolean moon) {
        try (class_9799 bytes = class_9799.method_72201((moon ? 32 : 4) * class_290.field_1585.getVertexSize())) {
            class_287 builder = new class_287(
                    bytes, VertexFormat.class_5596.field_27382, class_290.field_1585);
            // The moon texture is a 4x2 grid of phases, one quad per phase
            for (int phase = 0; phase < (moon ? 8 : 1); phase++) {
                for (int corner = 0; corner < 4; corner++) {
                    // Corners 0 to 3 run top-left, bottom-left, bottom-right, top-right.
                    boolean right = corner >= 2;
                    boolean bottom = corner == 1 || corner == 2;
                    float u = moon ? (phase % 4 + (right ? 1 : 0)) / 4.0F : right ? 1.0F : 0.0F;
                    float v = moon ? (phase / 4 + (bottom ? 1 : 0)) / 2.0F : bottom ? 1.0F : 0.0F;
                    builder.method_22912(right ? 1.0F : -1.0F, 0.0F, bottom ? 1.0F : -1.0F).method_22913(u, v);
                }
            }
            try (class_9801 mesh = builder.method_60800()) {
                // The CPU mesh data is closed after upload; the returned buffer belongs to the
                // static field and is freed in close.
                return RenderSystem.getDevice().createBuffer(() -> "Custom celestial", 32, mesh.method_60818());
            }
        }
    }

    /**
     * Builds a pipeline for one blend name with no depth test, no depth write and no culling, so
     * the sky draws over the target whatever its depth and is visible from inside the cube.
     * replace gets no blend function, and names outside the switch, add among them, get LIGHTNING.
     */
    private static RenderPipeline pipeline(String blend) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(class_2960.method_60655("velredex", "pipeline/sky_" + blend))
                .withVertexShader("core/position_tex")
                .withFragmentShader("core/position_tex")
                .withUniform("DynamicTransforms", class_10789.field_60031)
                .withUniform("Projection", class_10789.field_60031)
                .withSampler("Sampler0")
                .withVertexFormat(class_290.field_1585, VertexFormat.class_5596.field_27382)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withDepthWrite(false)
                .withCull(false);
        if (!blend.equals("replace")) {
            BlendFunction function = switch (blend) {
                case "alpha" -> BlendFunction.TRANSLUCENT;
                // Result is source times one minus destination, and the destination term is
                // dropped.
                case "subtract" -> new BlendFunction(SourceFactor.ONE_MINUS_DST_COLOR, DestFactor.ZERO);
                case "multiply" -> new BlendFunction(SourceFactor.DST_COLOR, DestFactor.ONE_MINUS_SRC_ALPHA);
                case "dodge" -> BlendFunction.ADDITIVE;
                // Result is destination times one minus source, so bright sources darken.
                case "burn" -> new BlendFunction(SourceFactor.ZERO, DestFactor.ONE_MINUS_SRC_COLOR);
                // Result is source plus destination times one minus source.
                case "screen" -> new BlendFunction(SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_COLOR);
                // Both terms equal source times destination, so the result is twice their product;
                // e.g. 0.5 over 0.6 gives 0.6.
                case "overlay" -> new BlendFunction(SourceFactor.DST_COLOR, DestFactor.SRC_COLOR);
                default -> BlendFunction.LIGHTNING;
            };
            builder.withBlend(function);
        }
        return builder.build();
    }

    /**
     * Builds six quads of a 100-unit cube. Each face starts as the plane y=-100 with x and z in
     * ±100, gets the base rotation and then one per-face turn (face 4 keeps only the base), and
     * takes a one-third by one-half cell of the texture.
     */
    private static GpuBuffer buildCube() {
        float halfPi = (float) (Math.PI / 2.0);
        try (class_9799 bytes = class_9799.method_72201(24 * class_290.field_1585.getVertexSize())) {
            class_287 builder = new class_287(bytes, VertexFormat.class_5596.field_27382, class_290.field_1585);
            for (int face = 0; face < 6; face++) {
                Matrix4f matrix = new Matrix4f().rotateX(halfPi).rotateZ(-halfPi);
                switch (face) {
                    case 0 -> matrix.rotateX(-halfPi);
                    case 1 -> matrix.rotateX(halfPi);
                    case 2 -> matrix.rotateZ(2.0F * halfPi);
                    case 3 -> matrix.rotateZ(3.0F * halfPi);
                    case 5 -> matrix.rotateZ(halfPi);
                    default -> {
                    }
                }
                // Faces are laid out in a 3x2 grid on the texture
                float u = (face % 3) / 3.0F;
                // Face f uses column f%3 and row f/3; e.g. face 4 starts at u 1/3, v 0.5.
                float v = (face / 3) / 2.0F;
                for (int corner = 0; corner < 4; corner++) {
                    boolean right = corner >= 2;
                    boolean bottom = corner == 1 || corner == 2;
                    builder.method_22918(matrix, right ? 100.0F : -100.0F, -100.0F, bottom ? 100.0F : -100.0F)
                            .method_22913(u + (right ? 1.0F / 3.0F : 0.0F), v + (bottom ? 0.5F : 0.0F));
                }
            }
            try (class_9801 mesh = builder.method_60800()) {
                return RenderSystem.getDevice().createBuffer(() -> "Custom sky cube", 32, mesh.method_60818());
            }
        }
    }

    /**
     * Frees the three meshes and forgets the level, camera, fades and frame time, so meshes are
     * rebuilt on demand and fades start at their targets.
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

    private SkyCanvas() {}
}
