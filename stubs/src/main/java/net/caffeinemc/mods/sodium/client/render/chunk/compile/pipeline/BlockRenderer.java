// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;

/** Turns blocks into chunk mesh quads. */
public class BlockRenderer extends AbstractBlockRenderContext {
    /** Tints a quad by its block's colour layer; no block is tinted here. */
    private void tintQuad(MutableQuadViewImpl quad) { }
}
