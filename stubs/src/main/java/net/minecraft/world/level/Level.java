// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A dimension holding entities, its clock and weather. It has no blocks and no loaded chunks: one biome everywhere,
 * open sky, no collisions.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(new ResourceKey<>(Identifier.withDefaultNamespace("worldgen/biome"), Identifier.withDefaultNamespace("plains")), new Biome(new Biome.ClimateSettings(true, 0.8F, 0.4F)));

    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime, dayTime;
    private float rainLevel, thunderLevel;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    /** The time of day in ticks (24000 a day). */
    public long getOverworldClockTime() { return dayTime; }
    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return thunderLevel; }

    /** The server running this level, or null on the client. */
    public MinecraftServer getServer() { return null; }

    @Override public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }
    public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    public boolean canSeeSky(BlockPos pos) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return false; }
    public FluidState getFluidState(BlockPos pos) { return Fluids.EMPTY.defaultFluidState(); }
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) { return List.of(); }
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}

    public Entity getEntity(int id) { for (Entity e : entities) if (e.getId() == id) return e; return null; }
    public Player getPlayerByUUID(UUID id) { for (Entity e : entities) if (e instanceof Player p && p.getUUID().equals(id)) return p; return null; }
    /** The entities other than the given one whose boxes meet the box and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        return found;
    }
}
