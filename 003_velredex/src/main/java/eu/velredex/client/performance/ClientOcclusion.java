package eu.velredex.client.performance;

import eu.velredex.client.cosmetics.ExtraCosmetics;
import eu.velredex.client.emotes.Emotes;
import eu.velredex.client.ui.TextCache;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2573;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2625;
import net.minecraft.class_2627;
import net.minecraft.class_2631;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_9817;

/** Minecraft adapter for the shared occlusion cache. */
public final class ClientOcclusion {
	private static final ConservativeOcclusion CACHE = new ConservativeOcclusion();
	private static final class_2338.class_2339 POSITION = new class_2338.class_2339();
	private static class_638 level;
	private static final ChunkRevisions REVISIONS = new ChunkRevisions();
	private static final ConservativeOcclusion.Blocks BLOCKS = (x, y, z) -> {
		POSITION.method_10103(x, y, z);
		return level != null && level.method_22340(POSITION) && level.method_8320(POSITION).method_26216();
	};

	public static void clear() { CACHE.clear(); level = null; }

	public static void blocksChanged() { REVISIONS.invalidateAll(); }

	public static void blockChanged(class_2338 position) {
		chunkChanged(position.method_10263() >> 4, position.method_10260() >> 4);
	}

	public static void chunkChanged(int x, int z) { REVISIONS.changed(x, z); }

	/** True only when the client level maps the entity's id back to this same instance. */
	public static boolean registered(class_1297 entity) {
		class_638 world = class_310.method_1551().field_1687;
		if (world == null || entity.method_73183() != world) return false;
		try {
			return world.method_8469(entity.method_5628()) == entity;
		} catch (IllegalStateException unassignedId) {
			return false;
		}
	}

	/** Vanilla entities without riders, leashes, emotes or effect cosmetics may be culled. */
	public static boolean eligible(class_1297 entity) {
		class_310 mc = class_310.method_1551();
		if (!Performance.entityOcclusion || entity == mc.method_1560() || mc.field_1724 == null
				|| mc.field_1724.method_7325() || mc.method_27022(entity)
				|| entity.method_5782() || entity.method_5765()) return false;
		class_2960 type = class_7923.field_41177.method_10221(entity.method_5864());
		if (!type.method_12836().equals("minecraft")) return false;
		var path = type.method_12832();
		if (path.equals("fishing_bobber") || path.equals("end_crystal") || path.equals("guardian")
				|| path.equals("elder_guardian")) return false;
		if (entity instanceof class_9817 leash && leash.method_60952() != null) return false;
		if (entity instanceof class_1657) {
			UUID id = entity.method_5667();
			if (Emotes.instance(id) != null || !ExtraCosmetics.equipped(id, "wing").isEmpty()
					|| !ExtraCosmetics.equipped(id, "aura").isEmpty()
					|| !ExtraCosmetics.equipped(id, "shield").isEmpty()) return false;
		}
		if (entity instanceof class_8113.class_8123) return Performance.cullTextDisplays;
		if (entity instanceof class_8113.class_8115) return Performance.cullBlockDisplays;
		if (entity instanceof class_8113.class_8122) return Performance.cullItemDisplays;
		return true;
	}

	/** Players and visible custom names keep their label; armor stand names may be culled. */
	public static boolean keepName(class_1297 entity) {
		return entity instanceof class_1657 || entity.method_16914()
				&& (!(entity instanceof class_1531) || !Performance.cullArmorStandNames);
	}

	/** Tests the entity's box, swept from its previous position, against the occlusion cache. */
	public static boolean hidden(class_1297 entity, class_243 camera, class_238 bounds) {
		double dx = entity.field_6038 - entity.method_23317();
		double dy = entity.field_5971 - entity.method_23318();
		double dz = entity.field_5989 - entity.method_23321();
		class_238 swept = dx == 0 && dy == 0 && dz == 0 ? bounds
				: bounds.method_991(bounds.method_989(dx, dy, dz));
		return query(entity, camera, swept.method_1014(entity instanceof class_1657 ? 2.0 : 0.5));
	}

	/** Tests a box around a supported block entity against the occlusion cache. */
	public static boolean hidden(class_2586 block, class_243 camera) {
		if (!Performance.blockEntityOcclusion || camera == null) return false;
		if (!(block instanceof class_2595)
				&& !(block instanceof class_2627)
				&& !(block instanceof class_2631)
				&& !(block instanceof class_2573)
				&& !(block instanceof class_2625)) return false;
		class_2338 pos = block.method_11016();
		return query(block, camera, new class_238(pos.method_10263() - 1, pos.method_10264() - 1, pos.method_10260() - 1,
				pos.method_10263() + 2, pos.method_10264() + 3, pos.method_10260() + 2));
	}

	private static boolean query(Object key, class_243 camera, class_238 bounds) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1724.method_7325()) return false;
		level = mc.field_1687;
		return CACHE.hidden(key, level, TextCache.generation(), camera, bounds,
				System.nanoTime(), Performance.occlusionInterval, Performance.dynamicOcclusion, BLOCKS, REVISIONS);
	}

	private ClientOcclusion() {}
}
