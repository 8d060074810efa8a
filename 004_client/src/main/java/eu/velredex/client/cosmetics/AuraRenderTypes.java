/*
 * Defines a shared glint shader pipeline and builds one render type per skin texture, sampling the
 * vanilla armor glint texture together with that skin. Render types are created on first request
 * and kept in a small access-ordered cache, so repeated lookups for the same skin return the same
 * instance.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import eu.velredex.client.mixin.AuraRenderTypeAccess;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;

/** Builds cached aura glint render types modelled on the armor enchantment glint. */
public final class AuraRenderTypes {
  /**
   * Returns a new builder on every call. The main pipeline and the OIT variant therefore start
   * from the same shaders, bind groups and quad vertex format without sharing later additions such
   * as blending or shader defines.
   */
  private static RenderPipeline.Builder builder() {
    return RenderPipeline.builder()
        .withLocation(Identifier.fromNamespaceAndPath("velredex", "pipeline/aura_glint"))
        .withVertexShader(Identifier.fromNamespaceAndPath("velredex", "core/aura_glint_263"))
        .withFragmentShader(Identifier.fromNamespaceAndPath("velredex", "core/aura_glint_263"))
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER1)
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false);
  }

  /**
   * Adds glint blending and a GREATER_THAN_OR_EQUAL depth compare, with the depth-write flag
   * false.
   */
  private static final RenderPipeline PIPELINE = builder()
      .withColorTargetState(new ColorTargetState(BlendFunction.GLINT))
      .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
      .build();

  /** Access-ordered cache, bounded to 256 render types. */
  private static final Map<Identifier, RenderType> GLINTS =
      new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Identifier, RenderType> eldest) {
          // With access order, the entry evicted once an insertion pushes the size past 256 is the
          // one looked up least recently.
          return size() > 256;
        }
      };

  /**
   * computeIfAbsent counts as an access, so a cache hit also moves the skin to the most recent
   * end. The OIT pipeline set is built from a fresh base builder with OIT_ADDITIVE defined, not
   * from PIPELINE.
   */
  public static RenderType glint(Identifier skin) {
    return GLINTS.computeIfAbsent(skin, key -> AuraRenderTypeAccess.pixo$create("velredex_aura_shine",
        RenderSetup.builder(PIPELINE)
            .withTexture("Sampler0", Identifier.fromNamespaceAndPath("minecraft", "textures/misc/enchanted_glint_armor.png"))
            .withTexture("Sampler1", key)
            .setTextureTransform(TextureTransform.ARMOR_ENTITY_GLINT_TEXTURING)
            .setOitPipelines(OitPipelineSet.builder("velredex_aura_glint",
                builder().withShaderDefine("OIT_ADDITIVE")).build())
            .createRenderSetup()));
  }

  private AuraRenderTypes() {}
}
