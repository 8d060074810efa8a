// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** What a render type draws with: a pipeline, textures by sampler name, and an optional texture transform. */
public final class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final TextureTransform textureTransform;

    private RenderSetup(Builder b) { pipeline = b.pipeline; textures = Map.copyOf(b.textures); textureTransform = b.textureTransform; }

    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private TextureTransform textureTransform;

        private Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder withTexture(String sampler, Identifier texture) { textures.put(sampler, texture); return this; }
        public Builder setTextureTransform(TextureTransform transform) { textureTransform = transform; return this; }
        public RenderSetup createRenderSetup() { return new RenderSetup(this); }
    }
}
