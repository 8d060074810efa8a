// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;

/** Turns blocks into chunk mesh quads. */
public class BlockRenderer extends AbstractBlockRenderContext {
}
