// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.color.block;

public interface BlockTintSource {
}
