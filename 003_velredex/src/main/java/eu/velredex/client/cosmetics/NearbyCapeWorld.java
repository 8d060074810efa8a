/*
 * Samples a cube of the world around a position into a CapeWorld snapshot. It records block
 * collision shapes, the boxes of nearby living or collidable entities, and water cells with their
 * height and damped flow. update skips resampling on a repeat call in the same owner tick, near
 * the last position and with the same size. Callers can therefore invoke it every frame at little
 * cost.
 */
package eu.velredex.client.cosmetics;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_3486;
import net.minecraft.class_3610;

final class NearbyCapeWorld {
	final CapeWorld snapshot = new CapeWorld();

	private final class_2338.class_2339 pos = new class_2338.class_2339();
	/**
	 * This method reference is created once and reused for every collision shape on every update.
	 */
	private final class_259.class_260 addBox = snapshot::box;
	/**
	 * Starts at Integer.MIN_VALUE so that the first update resamples.
	 */
	private int tick = Integer.MIN_VALUE;
	private double lastX;
	private double lastY;
	private double lastZ;
	private double lastSize;

	void update(class_1297 owner, double x, double y, double z, double size) {
		// Reuse the snapshot while still in the same tick and close to the last sampled position
		if (tick == owner.field_6012 && Math.abs(x - lastX) < 0.25 && Math.abs(y - lastY) < 0.25 && Math.abs(z - lastZ) < 0.25 && size == lastSize) return;
		tick = owner.field_6012;
		lastX = x;
		lastY = y;
		lastZ = z;
		lastSize = size;
		// Half-width of the sampled cube: size 1 gives 1.7, so the cube is 3.4 blocks across.
		double reach = 1.4 * size + 0.3;
		class_238 bounds = new class_238(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);

		int minX = (int) Math.floor(bounds.field_1323);
		int minY = (int) Math.floor(bounds.field_1322);
		int minZ = (int) Math.floor(bounds.field_1321);
		int maxX = (int) Math.floor(bounds.field_1320);
		int maxY = (int) Math.floor(bounds.field_1325);
		int maxZ = (int) Math.floor(bounds.field_1324);
		// The grid covers every block cell the bounds touch, inclusive. For example, x 10.2 with
		// reach 1.7 gives min 8 and max 11, which is four cells.
		snapshot.reset(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);

		class_1937 level = owner.method_73183();
		for (class_265 shape : level.method_20812(owner, bounds)) shape.method_1089(addBox);
		// Spectators are excluded. Other entities count if they are living or if method_30948
		// holds against the owner.
		for (class_1297 entity : level.method_8333(owner, bounds, candidate -> !candidate.method_7325()
				&& (candidate instanceof class_1309 || candidate.method_30948(owner)))) {
			class_238 entityBox = entity.method_5829();
			snapshot.box(entityBox.field_1323, entityBox.field_1322, entityBox.field_1321,
					entityBox.field_1320, entityBox.field_1325, entityBox.field_1324);
		}

		for (int gridX = minX; gridX <= maxX; gridX++) {
			for (int gridZ = minZ; gridZ <= maxZ; gridZ++) {
				pos.method_10103(gridX, minY, gridZ);
				// A column whose bottom cell fails method_22340 is skipped entirely, so no fluid
				// reads happen for that column.
				if (!level.method_22340(pos)) continue;
				for (int gridY = minY; gridY <= maxY; gridY++) {
					pos.method_10103(gridX, gridY, gridZ);
					class_3610 water = level.method_8316(pos);
					if (!water.method_15767(class_3486.field_15517)) continue;
					class_243 flow = water.method_15758(level, pos);
					// The flow vector is scaled to 70% before it is stored.
					snapshot.water(gridX, gridY, gridZ, water.method_15763(level, pos),
							(float) flow.field_1352 * 0.7f, (float) flow.field_1351 * 0.7f, (float) flow.field_1350 * 0.7f);
				}
			}
		}
	}
}
