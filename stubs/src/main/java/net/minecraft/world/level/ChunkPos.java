// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level;

/** A chunk's position: 16 by 16 block columns. */
public record ChunkPos(int x, int z) {
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
}
