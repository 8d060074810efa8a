/*
 * Renders custom sky layers and sun and moon quads from EnvironmentPack data, keeping all state in
 * static fields that persist across frames. extract stores each frame's level, camera, partial
 * tick and sun angle, and clears the drawn flag. prepare needs a level from extract; it warms
 * textures, pipelines and meshes once per data object and dimension. draw paints each matching sky
 * layer as a textured cube, and celestial paints one sun or moon quad. Meshes are built on demand
 * and kept until close, which also resets the per-level state.
 */
package eu.velredex.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class SkyCanvas {
    /**
     * Shared sky cube, sun quad and moon mesh; each stays null until it is first needed and
     * becomes null again after close.
     */
    private static GpuBuffer cube;
    private static GpuBuffer sun;
    private static GpuBuffer moon;
    /**
     * Pipelines keyed by blend name; computeIfAbsent builds each name once, and close does not
     * clear this map.
     */
    private static final Map<String, RenderPipeline> pipelines = new HashMap<>();
    /**
     * Current fade of each sky layer from 0 to 1, keyed by object identity; it is cleared when the
     * level changes and on close.
     */
    private static final Map<SkyLayer, Double> positionFade = new IdentityHashMap<>();
    private static ClientLevel level;
    private static Camera camera;
    private static float delta;
    private static float sunAngle;
    /**
     * nanoTime of the last draw; 0 means there was no earlier frame, so the next elapsed time is
     * 0.
     */
    private static long previousFrame;
    private static boolean drawn;
    /**
     * Data object and dimension that prepare last handled; close sets prepared to null, which
     * forces the next prepare to run again.
     */
    private static EnvironmentPack.Data prepared;
    private static int preparedDimension;

    public static void prepare() {
        if (!EnvironmentPack.enabled("sky") || level == null) return;
        EnvironmentPack.Data data = EnvironmentPack.data();
        int dimension = EnvironmentPack.dimension();
        // The data is compared by reference, so a new data object triggers a full rerun even when
        // its content is equal.
        if (prepared == data && preparedDimension == dimension) return;
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (SkyLayer layer : data.skies()) {
            if (layer.dimension() == dimension) {
                // Fetching the texture here loads it before the first draw needs it.
                textures.getTexture(layer.texture());
                // Compiling here keeps the pipeline build cost out of the draw.
                RenderSystem.getCompiledPipeline(pipelines.computeIfAbsent(layer.blend(), SkyCanvas::pipeline));
                if (cube == null) cube = buildCube();
            }
        }
        for (Map.Entry<String, SkyLayer> entry : data.celestials().entrySet()) {
            if (entry.getValue().dimension() == dimension) {
                SkyLayer layer = entry.getValue();
                textures.getTexture(layer.texture());
                RenderSystem.getCompiledPipeline(pipelines.computeIfAbsent(layer.blend(), SkyCanvas::pipeline));
                // Keys have the form dimension:type, matching the lookup in celestial.
                if (entry.getKey().endsWith(":sun") && sun == null) sun = celestialMesh(false);
                if (entry.getKey().endsWith(":moon_phases") && moon == null) moon = celestialMesh(true);
            }
        }
        // Grows the shared quad index buffer to the 36 indices the cube draw uses, 6 indices for
        // each of 6 faces.
        RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).getBuffer(36);
        prepared = data;
        preparedDimension = dimension;
    }

    public static void extract(ClientLevel next, Camera cam, float partial, float angle) {
        // A new level drops all fades and the frame clock, so layers start at their target and the
        // first elapsed time is 0.
        if (level != next) {
            positionFade.clear();
            previousFrame = 0;
        }
        level = next;
        camera = cam;
        delta = partial;
        sunAngle = angle;
        // draw sets this once it paints any layer, so callers can check through drawn() whether a
        // custom sky was painted this frame.
        drawn = false;
    }

    public static boolean drawn() {
        return drawn;
    }

    public static void draw(RenderPass pass) {
        if (EnvironmentPack.data().skies().isEmpty() || !EnvironmentPack.enabled("sky") || level == null || camera == null) {
            return;
        }
        long now = System.nanoTime();
        // Seconds since the last draw, capped at 0.25 so a stall cannot jump a fade forward;
        // frames 16 ms apart give 0.016.
        double elapsed = previousFrame == 0 ? 0 : Math.min(0.25, (now - previousFrame) / 1_000_000_000.0);
        previousFrame = now;
        BlockPos pos = camera.blockPosition();
        // The biome string is empty when the biome has no key.
        String biome = level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
        int dimension = EnvironmentPack.dimension();
        Minecraft.getInstance();
        for (SkyLayer layer : EnvironmentPack.data().skies()) {
            if (layer.dimension() != dimension) continue;
            double target = layer.position(biome, pos.getY()) ? 1 : 0;
            // A layer seen for the first time starts at its target, so it appears or vanishes
            // without fading. For example, with transition 2, elapsed 0.05, fade 0 and target 1,
            // the step is min(1, 0.025), so fade becomes 0.025 and a full fade takes 2 seconds.
            double fade = positionFade.getOrDefault(layer, target);
            // Move the fade toward its target, at most elapsed / transition per frame
            fade = layer.transition() == 0 ? target : fade + Math.copySign(Math.min(Math.abs(target - fade), elapsed / layer.transition()), target - fade);
            positionFade.put(layer, fade);
            // The final alpha is the positional fade times the layer brightness for clock time,
            // partial tick, rain and thunder.
            float alpha = (float) (fade * layer.brightness(level.getOverworldClockTime(), delta, level.getRainLevel(delta), level.getThunderLevel(delta)));
            if (alpha < 0.0001f) continue;
            // The cube can still be missing here if prepare never ran for this dimension.
            if (cube == null) cube = buildCube();
            Matrix4f transform = new Matrix4f(RenderSystem.getModelViewStack());
            if (layer.rotate()) {
                // Whole days since the 18000-tick offset, times the fractional part of speed, so
                // integer speeds add only whole turns. For example, time 30000 and speed 1.25 give
                // 2 * 0.25 = 0.5 of a turn.
                double days = Math.floorDiv(level.getOverworldClockTime() + 18000L, 24000) * (layer.speed() % 1);
                // Adds sunAngle as a fraction of 2π scaled by speed, then turns the total into
                // radians about the axis (ax, ay, az).
                transform.rotate((float) (((days + sunAngle / (Math.PI * 2) * layer.speed()) * Math.PI * 2)), layer.ax(), layer.ay(), layer.az());
            }
            // Vertex offset 0 with 36 indices draws all six faces in one call.
            drawTexture(pass, layer, cube, transform, alpha, 0, 36);
            drawn = true;
        }
    }

    /**
     * Draws count indices from mesh starting at vertex offset, using the blend's cached pipeline,
     * the layer texture, and a transform and colour uniform written for this draw.
     */
    private static void drawTexture(RenderPass pass, SkyLayer layer, GpuBuffer mesh, Matrix4f transform, float alpha, int offset, int count) {
        Minecraft minecraft = Minecraft.getInstance();
        String blend = layer.blend();
        boolean tint = !blend.equals("add") && !blend.equals("alpha") && !blend.equals("replace");
        // Blends other than add, alpha and replace fade by scaling RGB, and the alpha channel
        // carries the fade for multiply and for those three. With alpha 0.5, screen gives (0.5,
        // 0.5, 0.5, 1), alpha gives (1, 1, 1, 0.5) and multiply gives 0.5 in all four channels.
        Vector4f color = new Vector4f(tint ? alpha : 1, tint ? alpha : 1, tint ? alpha : 1, blend.equals("multiply") || !tint ? alpha : 1);
        GpuBufferSlice uniform = RenderSystem.getDynamicUniforms().writeTransform(transform, color);
        AbstractTexture texture = minecraft.getTextureManager().getTexture(layer.texture());
        minecraft.gameRenderer.mainRenderTarget();
        RenderSystem.AutoStorageIndexBuffer indexes = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipelines.computeIfAbsent(blend, SkyCanvas::pipeline)));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", uniform);
        pass.setUniform("Sampler0", texture.getTextureView(), texture.getSampler());
        pass.setVertexBuffer(0, mesh.slice());
        // Quads are drawn through the shared sequential index buffer at 6 indices per quad.
        pass.setIndexBuffer(indexes.getBuffer(count), indexes.type());
        pass.drawIndexed(count, 1, 0, offset, 0);
    }

    /**
     * Draws the pack's sun or moon_phases quad for the current dimension. It returns false when
     * the sky feature is off, no level is set, or the pack has no layer for dimension:type.
     */
    public static boolean celestial(RenderPass pass, String type, int phase, PoseStack pose, float brightness) {
        if (!EnvironmentPack.enabled("sky") || level == null) return false;
        SkyLayer layer = EnvironmentPack.data().celestials().get(EnvironmentPack.dimension() + ":" + type);
        if (layer == null) return false;
        boolean isMoon = type.equals("moon_phases");
        if (isMoon && moon == null) moon = celestialMesh(true);
        if (!isMoon && sun == null) sun = celestialMesh(false);
        float size = isMoon ? 20 : 30;
        // The mesh spans -1 to 1 in X and Z, so the quad is raised 100 units and scaled to 40
        // units wide for the moon and 60 for the sun.
        Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewStack()).mul(pose.last().pose()).translate(0, 100, 0).scale(size, 1, size);
        // Each moon phase starts 4 vertices after the last, and floorMod keeps negative phases in
        // range; phase -1 becomes 7, giving offset 28. brightness is used as the draw alpha.
        drawTexture(pass, layer, isMoon ? moon : sun, matrix, brightness, isMoon ? Math.floorMod(phase, 8) * 4 : 0, 6);
        return true;
    }

    /**
     * Builds quads in the y = 0 plane: one quad for the sun using the whole texture, or eight for
     * the moon, each mapped to one phase cell. The allocator is sized exactly for 4 or 32
     * vertices.
     */
    private static GpuBuffer celestialMesh(boolean moon) {
        try (ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized((moon ? 32 : 4) * DefaultVertexFormat.POSITION_TEX.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(allocator, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX);
            // The moon texture holds 8 phases in a 4x2 grid, one quad per phase
            for (int phase = 0; phase < (moon ? 8 : 1); phase++) {
                for (int vertex = 0; vertex < 4; vertex++) {
                    // The four vertices run top-left, bottom-left, bottom-right, top-right.
                    boolean right = vertex >= 2;
                    boolean bottom = vertex == 1 || vertex == 2;
                    // For moon phase 5 the cell is column 1, row 1, so u runs 0.25 to 0.5 and v
                    // runs 0.5 to 1.
                    float u = moon ? (phase % 4 + (right ? 1 : 0)) / 4f : right ? 1 : 0;
                    float v = moon ? (phase / 4 + (bottom ? 1 : 0)) / 2f : bottom ? 1 : 0;
                    builder.addVertex(right ? 1 : -1, 0, bottom ? 1 : -1).setUv(u, v);
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Custom celestial", 32, mesh.vertexBuffer());
            }
        }
    }

    /**
     * Builds a position-texture pipeline for one blend name, with no depth state and culling
     * turned off so faces draw from either side.
     */
    private static RenderPipeline pipeline(String blend) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("velredex", "pipeline/sky_" + blend))
            .withVertexShader("core/position_tex")
            .withFragmentShader("core/position_tex")
            .withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
                .build())
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(Optional.empty())
            .withCull(false);
        // replace keeps the default colour target; any name not listed below, including add, falls
        // to LIGHTNING.
        if (!blend.equals("replace")) {
            BlendFunction function = switch (blend) {
                case "alpha" -> BlendFunction.TRANSLUCENT;
                case "screen" -> new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_COLOR);
                case "multiply" -> new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ONE_MINUS_SRC_ALPHA);
                case "subtract" -> new BlendFunction(BlendFactor.ONE_MINUS_DST_COLOR, BlendFactor.ZERO);
                case "overlay" -> new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.SRC_COLOR);
                case "dodge" -> BlendFunction.ADDITIVE;
                case "burn" -> new BlendFunction(BlendFactor.ZERO, BlendFactor.ONE_MINUS_SRC_COLOR);
                default -> BlendFunction.LIGHTNING;
            };
            builder.withColorTargetState(new ColorTargetState(function));
        } else {
            builder.withColorTargetState(ColorTargetState.DEFAULT);
        }
        return builder.build();
    }

    /**
     * Builds a cube 200 units wide around the origin: each of the six faces is a quad at y = -100
     * in its own rotated frame, giving 24 vertices.
     */
    private static GpuBuffer buildCube() {
        float half = (float) (Math.PI / 2);
        try (ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized(24 * DefaultVertexFormat.POSITION_TEX.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(allocator, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX);
            for (int face = 0; face < 6; face++) {
                // Every face starts from the same base rotation; faces 0, 1, 2, 3 and 5 get one
                // more turn, while face 4 keeps the base.
                Matrix4f corner = new Matrix4f().rotateX(half).rotateZ(-half);
                switch (face) {
                    case 1 -> corner.rotateX(half);
                    case 0 -> corner.rotateX(-half);
                    case 2 -> corner.rotateZ(2 * half);
                    case 3 -> corner.rotateZ(3 * half);
                    case 5 -> corner.rotateZ(half);
                    default -> {}
                }
                // Faces are laid out in a 3x2 grid on the texture
                float uo = (face % 3) / 3f;
                // For face 4 the cell is column 1, row 1, so u runs 1/3 to 2/3 and v runs 0.5 to
                // 1.
                float vo = (face / 3) / 2f;
                for (int vertex = 0; vertex < 4; vertex++) {
                    boolean right = vertex >= 2;
                    boolean bottom = vertex == 1 || vertex == 2;
                    builder.addVertex(corner, right ? 100 : -100, -100, bottom ? 100 : -100).setUv(uo + (right ? 0.33333334f : 0), vo + (bottom ? 0.5f : 0));
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Custom sky cube", 32, mesh.vertexBuffer());
            }
        }
    }

    /**
     * Frees the three meshes and resets per-level state; setting prepared to null makes the next
     * prepare rebuild what it needs.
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
        prepared = null;
    }

    private SkyCanvas() {}
}
