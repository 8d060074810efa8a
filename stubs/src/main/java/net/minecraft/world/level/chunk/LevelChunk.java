// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A loaded chunk of a level. */
public class LevelChunk {
    private final ChunkPos pos;
    public LevelChunk(ChunkPos pos) { this.pos = pos; }
    public ChunkPos getPos() { return pos; }
}
