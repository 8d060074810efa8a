// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;

/** Global render state: the device, the model-view matrix, the shared uniforms, samplers and index buffers. */
public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Map<VertexFormat.Mode, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(VertexFormat.Mode.class);

    public static GpuDevice getDevice() { return DEVICE; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return SEQUENTIAL.computeIfAbsent(mode, m -> new AutoStorageIndexBuffer(m == VertexFormat.Mode.QUADS ? 6 : 3, m == VertexFormat.Mode.QUADS ? 4 : 3));
    }

    /** Binds the uniforms every pass shares (here: nothing to bind). */
    public static void bindDefaultUniforms(RenderPass pass) { }

    /** An index buffer that grows to cover as many vertices as asked; indices of one primitive per vertexStride vertices. */
    public static final class AutoStorageIndexBuffer {
        private final int indexStride, vertexStride;
        private GpuBuffer buffer;
        private int indices;

        AutoStorageIndexBuffer(int indexStride, int vertexStride) { this.indexStride = indexStride; this.vertexStride = vertexStride; }

        public GpuBuffer getBuffer(int vertexCount) {
            int needed = vertexCount / vertexStride * indexStride;
            if (buffer == null || needed > indices) {
                if (buffer != null) buffer.close();
                indices = Math.max(needed, indexStride);
                buffer = new GpuBuffer(() -> "Auto storage index buffer", 64, indices * 4);
            }
            return buffer;
        }

        public VertexFormat.IndexType type() { return VertexFormat.IndexType.INT; }
    }
}
