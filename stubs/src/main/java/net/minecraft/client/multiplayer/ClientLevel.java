// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.scores.Scoreboard;

/** The level the client shows: its entities and players, ticked for time only. */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Scoreboard scoreboard = new Scoreboard();
    private final ParticleEngine particleEngine = new ParticleEngine();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension); }

    public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) { particleEngine.createParticle(options, x, y, z, dx, dy, dz); }

    /** Adds the entity where it stands (its old position is its position). */
    public void addEntity(Entity entity) { if (entities.contains(entity)) return; entity.xOld = entity.getX(); entity.yOld = entity.getY(); entity.zOld = entity.getZ(); entities.add(entity); }
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }

    /** One game tick: the clocks advance, entities age and remember where the tick began. */
    public void tick() {
        gameTime++; dayTime++;
        for (Entity e : entities) { e.xOld = e.getX(); e.yOld = e.getY(); e.zOld = e.getZ(); e.tickCount++; }
    }

    /** Block and chunk changes: the stand-in's level of air has no blocks or chunks, so these come from no one. */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) { }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }

    public void onChunkLoaded(ChunkPos pos) { }

    public void unload(LevelChunk chunk) { }
}
