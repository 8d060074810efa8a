/*
 * Builds one shared pipeline for a glint-style aura and hands out render types pairing the vanilla
 * glint texture (Sampler0) with a given skin (Sampler1). The render types are cached per skin id.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import eu.velredex.client.mixin.AuraRenderTypeAccess;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_10789;
import net.minecraft.class_12247;
import net.minecraft.class_12250;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

public final class AuraRenderTypes {
    /**
     * Culling is off, so faces draw from both sides.
     */
    private static RenderPipeline.Builder builder() {
        return RenderPipeline.builder().withLocation(class_2960.method_60655("velredex", "pipeline/aura_glint"))
                .withVertexShader(class_2960.method_60655("velredex", "core/aura_glint")).withFragmentShader(class_2960.method_60655("velredex", "core/aura_glint"))
                .withUniform("DynamicTransforms", class_10789.field_60031).withUniform("Projection", class_10789.field_60031)
                .withUniform("Fog", class_10789.field_60031).withUniform("Globals", class_10789.field_60031)
                .withSampler("Sampler0").withSampler("Sampler1").withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382).withCull(false);
    }
    /**
     * Glint blending with depth writes off means the aura is tested against depth but never hides
     * geometry drawn after it.
     */
    private static final RenderPipeline PIPELINE = builder().withBlend(BlendFunction.GLINT)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST).withDepthWrite(false).build();
    /**
     * Access order plus removeEldestEntry makes this an LRU cache holding at most 256 skins.
     */
    private static final Map<class_2960, class_1921> GLINTS = new LinkedHashMap<>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<class_2960, class_1921> eldest) { return size() > 256; }};

    /**
     * The same skin id returns the same render type object while it stays in the cache.
     */
    public static class_1921 glint(class_2960 skin) {
        return GLINTS.computeIfAbsent(skin, ignored -> AuraRenderTypeAccess.pixo$create("velredex_aura_shine",
                class_12247.method_75927(PIPELINE).method_75934("Sampler0", class_2960.method_60655("minecraft", "textures/misc/enchanted_glint_armor.png"))
                        .method_75934("Sampler1", skin).method_75933(class_12250.field_64071).method_75938()));
    }
    private AuraRenderTypes() {}
}
