/*
 * Connects the game to ConservativeOcclusion. It decides which entities and block entities may be
 * culled, builds the box to test, and reads block opacity from the current ClientLevel. Block and
 * chunk change notices feed REVISIONS, so a cached blocker in a changed chunk is checked again.
 * TextCache's generation is passed as the cache's resources value, so a change in it clears the
 * cache.
 */
package eu.velredex.client.performance;

import eu.velredex.client.cosmetics.ExtraCosmetics;
import eu.velredex.client.emotes.Emotes;
import eu.velredex.client.ui.TextCache;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Leashable;

/** Minecraft adapter for the shared occlusion cache. */
public final class ClientOcclusion {
	private static final ConservativeOcclusion CACHE = new ConservativeOcclusion();
	/**
	 * One shared mutable position is reused by every BLOCKS call, so it serves a single thread.
	 */
	private static final BlockPos.MutableBlockPos POSITION = new BlockPos.MutableBlockPos();
	private static ClientLevel level;
	private static final ChunkRevisions REVISIONS = new ChunkRevisions();
	private static final ConservativeOcclusion.Blocks BLOCKS = (x, y, z) -> {
		POSITION.set(x, y, z);
		// Blocks in unloaded chunks read as not opaque and never form part of a blocker.
		return level != null && level.hasChunkAt(POSITION) && level.getBlockState(POSITION).isSolidRender();
	};

	public static void clear() { CACHE.clear(); level = null; }

	public static void blocksChanged() { REVISIONS.invalidateAll(); }

	public static void blockChanged(BlockPos position) {
		// The arithmetic shift rounds negatives down, so block -1 falls in chunk -1.
		chunkChanged(position.getX() >> 4, position.getZ() >> 4);
	}

	public static void chunkChanged(int x, int z) { REVISIONS.changed(x, z); }

	/** True only when the client level maps the entity's id back to this same instance. */
	public static boolean registered(Entity entity) {
		ClientLevel world = Minecraft.getInstance().level;
		if (world == null || entity.level() != world) return false;
		try {
			// The entity must be the very instance the level maps its id to; an id lookup that
			// throws is treated as unregistered.
			return world.getEntity(entity.getId()) == entity;
		} catch (IllegalStateException unassignedId) {
			return false;
		}
	}

	/** Vanilla entities without riders, leashes, emotes or effect cosmetics may be culled. */
	public static boolean eligible(Entity entity) {
		Minecraft mc = Minecraft.getInstance();
		if (!Performance.entityOcclusion || entity == mc.getCameraEntity() || mc.player == null
				|| mc.player.isSpectator() || mc.shouldEntityAppearGlowing(entity)
				|| entity.isVehicle() || entity.isPassenger()) return false;
		Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		// Only vanilla entity types qualify, and the listed types are always drawn.
		if (!type.getNamespace().equals("minecraft")) return false;
		var path = type.getPath();
		if (path.equals("fishing_bobber") || path.equals("end_crystal") || path.equals("guardian")
				|| path.equals("elder_guardian")) return false;
		if (entity instanceof Leashable leash && leash.getLeashHolder() != null) return false;
		if (entity instanceof Player) {
			UUID id = entity.getUUID();
			if (Emotes.instance(id) != null || !ExtraCosmetics.equipped(id, "wing").isEmpty()
					|| !ExtraCosmetics.equipped(id, "aura").isEmpty()
					|| !ExtraCosmetics.equipped(id, "shield").isEmpty()) return false;
		}
		// Display entities follow their own settings instead of the default true.
		if (entity instanceof Display.TextDisplay) return Performance.cullTextDisplays;
		if (entity instanceof Display.BlockDisplay) return Performance.cullBlockDisplays;
		if (entity instanceof Display.ItemDisplay) return Performance.cullItemDisplays;
		return true;
	}

	/** Players and visible custom names keep their label; armor stand names may be culled. */
	public static boolean keepName(Entity entity) {
		// Reads as: a player, or a named entity that is not an armor stand or whose armor stand
		// names are not culled.
		return entity instanceof Player || entity.hasCustomName()
				&& (!(entity instanceof ArmorStand) || !Performance.cullArmorStandNames);
	}

	/** Tests the entity's box, swept from its previous position, against the occlusion cache. */
	public static boolean hidden(Entity entity, Vec3 camera, AABB bounds) {
		double dx = entity.xOld - entity.getX();
		double dy = entity.yOld - entity.getY();
		double dz = entity.zOld - entity.getZ();
		// Joins the current box with the box at the old position. An entity that moved 3 blocks on
		// x gets a box 3 blocks longer on x.
		AABB swept = dx == 0 && dy == 0 && dz == 0 ? bounds
				: bounds.minmax(bounds.move(dx, dy, dz));
		// Adds 2 blocks around players and 0.5 around other entities.
		return query(entity, camera, swept.inflate(entity instanceof Player ? 2.0 : 0.5));
	}

	/** Tests a box around a supported block entity against the occlusion cache. */
	public static boolean hidden(BlockEntity block, Vec3 camera) {
		if (!Performance.blockEntityOcclusion || camera == null) return false;
		if (!(block instanceof ChestBlockEntity)
				&& !(block instanceof ShulkerBoxBlockEntity)
				&& !(block instanceof SkullBlockEntity)
				&& !(block instanceof BannerBlockEntity)
				&& !(block instanceof SignBlockEntity)) return false;
		BlockPos pos = block.getBlockPos();
		// Three blocks wide on x and z around the block, from one below to two above it.
		return query(block, camera, new AABB(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1,
				pos.getX() + 2, pos.getY() + 3, pos.getZ() + 2));
	}

	private static boolean query(Object key, Vec3 camera, AABB bounds) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || mc.player.isSpectator()) return false;
		// Set before each query so BLOCKS reads the current level.
		level = mc.level;
		return CACHE.hidden(key, level, TextCache.generation(), camera, bounds,
				System.nanoTime(), Performance.occlusionInterval, Performance.dynamicOcclusion, BLOCKS, REVISIONS);
	}

	private ClientOcclusion() {}
}
