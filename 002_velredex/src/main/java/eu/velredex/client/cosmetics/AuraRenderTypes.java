/*
 * Builds and caches the render types that draw an animated aura sheen over a skin texture. Every
 * type uses one shared pipeline, with custom aura_glint shaders and glint blending. The types
 * differ only in which skin is bound as the second sampler. glint looks up or creates the type for
 * a skin in a bounded access-ordered map, so callers can request it every frame without rebuilding
 * anything.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import eu.velredex.client.mixin.AuraRenderTypeAccess;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;

/** Animated aura sheen using Minecraft's own glint envelope. */
public final class AuraRenderTypes {
    /**
     * Sets up the shared part of the pipeline. Both shaders share one path, and the layout holds
     * four uniform buffers plus two samplers. Input is POSITION_TEX_COLOR quads, and face culling
     * is off, so back faces of the aura geometry also get the sheen.
     */
    private static RenderPipeline.Builder builder() {
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("velredex", "pipeline/aura_glint"))
                .withVertexShader(Identifier.fromNamespaceAndPath("velredex", "core/aura_glint"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("velredex", "core/aura_glint"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                        .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                        .withUniform("Fog", UniformType.UNIFORM_BUFFER)
                        .withUniform("Globals", UniformType.UNIFORM_BUFFER)
                        .withSampler("Sampler0")
                        .withSampler("Sampler1")
                        .build())
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false);
    }

    /**
     * LESS_THAN_OR_EQUAL lets the sheen pass on fragments at exactly the depth already written by
     * the model it overlays, so it is not rejected against its own surface.
     */
    private static final RenderPipeline PIPELINE = builder()
            .withColorTargetState(new ColorTargetState(BlendFunction.GLINT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();

    /** Bounded per-skin cache of render types, evicting the least recently used. */
    private static final Map<Identifier, RenderType> GLINTS =
            new LinkedHashMap<>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Identifier, RenderType> eldest) {
                    // Runs after each insertion, so size never exceeds 256. When the 257th
                    // distinct skin is added, the entry least recently read or inserted is
                    // dropped.
                    return size() > 256;
                }
            };

    /**
     * Returns the same RenderType for repeated calls with an equal skin id while it stays cached.
     * A skin evicted from the cache gets a newly built type on its next request.
     */
    public static RenderType glint(Identifier skin) {
        // Builds a type only when the skin is missing from the map. Each type has the same name
        // and pipeline; only the texture bound to Sampler1 changes. The armor glint texturing
        // transform animates the UVs of the glint texture.
        return GLINTS.computeIfAbsent(skin, key -> AuraRenderTypeAccess.pixo$create("velredex_aura_shine",
                RenderSetup.builder(PIPELINE)
                        /* Vanilla's shared glint texture. */
                        .withTexture("Sampler0", Identifier.fromNamespaceAndPath("minecraft",
                                "textures/misc/enchanted_glint_armor.png"))
                        .withTexture("Sampler1", key)
                        .setTextureTransform(TextureTransform.ARMOR_ENTITY_GLINT_TEXTURING)
                        .createRenderSetup()));
    }

    /**
     * Has only static members, so no instances are made.
     */
    private AuraRenderTypes() {
    }
}
