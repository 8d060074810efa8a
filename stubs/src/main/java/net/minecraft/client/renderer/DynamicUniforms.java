// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Per-draw transform uniforms: each write packs the values into a fresh slice. */
public class DynamicUniforms {
    public GpuBufferSlice writeTransform(Matrix4f modelView, Matrix4f texture) {
        return writeTransform(modelView, new Vector4f(1, 1, 1, 1), new Vector3f(), texture);
    }

    public GpuBufferSlice writeTransform(Matrix4f modelView, Vector4f colorModulator, Vector3f modelOffset, Matrix4f texture) {
        // 156 bytes, tightly packed; Minecraft's std140 layout pads the vec3.
        int size = 16 * 4 * 2 + 4 * 4 + 3 * 4;
        GpuBuffer buffer = new GpuBuffer(() -> "Dynamic transforms", 128, size);
        GpuBuffer.MappedView view = new GpuBuffer.MappedView(buffer);
        modelView.get(0, view.data());
        colorModulator.get(64, view.data());
        modelOffset.get(80, view.data());
        texture.get(92, view.data());
        return new GpuBufferSlice(buffer, 0, size);
    }
}
