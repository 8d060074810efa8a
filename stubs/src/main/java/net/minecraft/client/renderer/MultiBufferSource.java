// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Gives a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Hands out consumers and ends batches; with nothing drawn, every consumer just takes vertices. */
    class BufferSource implements MultiBufferSource {
        private RenderType last;

        @Override public VertexConsumer getBuffer(RenderType type) { last = type; return new VertexConsumer() { }; }

        public void endLastBatch() { last = null; }
    }
}
