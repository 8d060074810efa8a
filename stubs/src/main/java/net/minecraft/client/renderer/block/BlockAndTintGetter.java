// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.block;

/** A view of blocks that can also answer tint questions. */
public interface BlockAndTintGetter {
}
