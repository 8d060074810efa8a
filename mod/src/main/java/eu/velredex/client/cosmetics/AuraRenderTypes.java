/*
 * Builds render types that scroll the vanilla armour glint texture over a skin texture through the
 * velredex aura_glint shaders. One shared pipeline fixes the shaders, uniforms, samplers, vertex
 * format and blending. glint() then binds a given skin as the second sampler and caches the
 * resulting type per skin.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import eu.velredex.client.mixin.AuraRenderTypeAccess;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;

public final class AuraRenderTypes {
    private static RenderPipeline.Builder builder() {
        // Takes quads with position, texture and colour; culling is off, so back-facing quads are
        // drawn too.
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("velredex", "pipeline/aura_glint"))
                .withVertexShader(Identifier.fromNamespaceAndPath("velredex", "core/aura_glint"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("velredex", "core/aura_glint"))
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withUniform("Fog", UniformType.UNIFORM_BUFFER)
                .withUniform("Globals", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler0")
                .withSampler("Sampler1")
                .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
                .withCull(false);
    }

    /**
     * Uses glint blending and a LESS_THAN_OR_EQUAL depth test, so a layer at the same depth as the
     * surface already drawn still passes; the false flag turns depth writes off.
     */
    private static final RenderPipeline PIPELINE = builder()
            .withColorTargetState(new ColorTargetState(BlendFunction.GLINT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    // Access-ordered cache of render types per skin texture, capped at 256 entries
    private static final Map<net.minecraft.resources.Identifier, net.minecraft.client.renderer.rendertype.RenderType> GLINTS =
            new LinkedHashMap<>(32, 0.75f, true) {
                // Runs after each insert, so adding a 257th skin drops the least recently used
                // entry.
                @Override protected boolean removeEldestEntry(Map.Entry<net.minecraft.resources.Identifier, net.minecraft.client.renderer.rendertype.RenderType> eldest) {
                    return size() > 256;
                }
            };

    /**
     * Sampler0 is the scrolling glint and Sampler1 is the skin passed in. A repeated skin returns
     * the cached instance and counts as an access for eviction.
     */
    public static RenderType glint(net.minecraft.resources.Identifier skin) {
        return GLINTS.computeIfAbsent(skin, key -> AuraRenderTypeAccess.pixo$create("velredex_aura_shine", RenderSetup.builder(PIPELINE)
                .withTexture("Sampler0", Identifier.fromNamespaceAndPath("minecraft", "textures/misc/enchanted_glint_armor.png"))
                .withTexture("Sampler1", key)
                .setTextureTransform(TextureTransform.ARMOR_ENTITY_GLINT_TEXTURING)
                .createRenderSetup()));
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private AuraRenderTypes() {
    }
}
