// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A named description of how something is drawn: shaders, uniforms, samplers, vertex layout and output state. */
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader, fragmentShader;
    private final Map<String, UniformType> uniforms;
    private final List<String> samplers;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;
    private final boolean cull;
    private final Optional<ColorTargetState> colorTargetState;
    private final Optional<DepthStencilState> depthStencilState;

    private RenderPipeline(Builder b) {
        location = b.location; vertexShader = b.vertexShader; fragmentShader = b.fragmentShader;
        uniforms = Map.copyOf(b.uniforms); samplers = List.copyOf(b.samplers);
        vertexFormat = b.vertexFormat; vertexFormatMode = b.vertexFormatMode; cull = b.cull;
        colorTargetState = b.colorTargetState; depthStencilState = b.depthStencilState;
    }

    public static Builder builder() { return new Builder(); }

    @Override public String toString() { return String.valueOf(location); }

    public static final class Builder {
        private Identifier location, vertexShader, fragmentShader;
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode;
        private boolean cull = true;
        private Optional<ColorTargetState> colorTargetState = Optional.empty();
        private Optional<DepthStencilState> depthStencilState = Optional.empty();

        private Builder() { }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { vertexShader = shader; return this; }
        public Builder withVertexShader(String shader) { return withVertexShader(Identifier.fromNamespaceAndPath("minecraft", shader)); }
        public Builder withFragmentShader(Identifier shader) { fragmentShader = shader; return this; }
        public Builder withFragmentShader(String shader) { return withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", shader)); }
        public Builder withUniform(String name, UniformType type) { uniforms.put(name, type); return this; }
        public Builder withSampler(String name) { samplers.add(name); return this; }
        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) { vertexFormat = format; vertexFormatMode = mode; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withColorTargetState(ColorTargetState state) { colorTargetState = Optional.of(state); return this; }
        public Builder withDepthStencilState(DepthStencilState state) { return withDepthStencilState(Optional.of(state)); }
        public Builder withDepthStencilState(Optional<DepthStencilState> state) { depthStencilState = state; return this; }

        /**
         * This builder refuses only a missing location; Minecraft's builder also throws when the
         * vertex shader, fragment shader or vertex format is missing, so a pipeline built here may
         * lack them.
         */
        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Pipeline has no location");
            return new RenderPipeline(this);
        }
    }
}
