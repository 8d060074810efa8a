// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;

/** A named way of drawing geometry, made from a render setup. */
public class RenderType {
    protected final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) { this.name = name; this.setup = setup; }

    static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    /** The transforms a draw of this type is made with: the model-view and the texture matrix. */
    private GpuBufferSlice writeDynamicTransforms(Matrix4f modelView) {
        return RenderSystem.getDynamicUniforms().writeTransform(modelView, new Matrix4f());
    }

    @Override public String toString() { return name; }
}
