// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/** One pass of draw calls. It keeps what was bound; draws need a pipeline and draw nothing. */
public class RenderPass implements AutoCloseable {
    private final String label;
    private RenderPipeline pipeline;
    private final Map<String, Object> bound = new LinkedHashMap<>();
    private boolean closed;

    RenderPass(String label) { this.label = label; }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }
    public void setUniform(String name, GpuBuffer buffer) { bound.put(name, buffer); }
    public void setUniform(String name, GpuBufferSlice slice) { bound.put(name, slice); }
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) { bound.put(name, view); }
    public void setVertexBuffer(int slot, GpuBuffer buffer) { bound.put("vertex" + slot, buffer); }
    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) { bound.put("index", buffer); }
    /**
     * Both draw methods only check state and draw nothing, unlike Minecraft's pass, which sends
     * the draw to the GPU.
     */
    public void draw(int firstVertex, int vertexCount) { check(); }
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) { check(); }

    private void check() {
        if (closed) throw new IllegalStateException("Render pass closed: " + label);
        if (pipeline == null) throw new IllegalStateException("No pipeline set for " + label);
    }

    @Override public void close() { closed = true; }
}
