/*
 * Builds a 16x16 lightmap texture from the pack's pixel tables for the current dimension. It
 * blends base, rain and thunder tables, then applies ambient dimming and PackMath light effects.
 * update rebuilds at most once per tick, tracked by the cached level, tick and dimension. view
 * hands out the texture only while that cache matches the current dimension. close frees the
 * texture and resets the cache so the next update rebuilds.
 */
package eu.velredex.client.sky;

import com.mojang.blaze3d.textures.GpuTextureView;

import eu.velredex.client.Fullbright;
import eu.velredex.client.PixoClient;

import net.minecraft.class_1043;
import net.minecraft.class_12206;
import net.minecraft.class_1294;
import net.minecraft.class_310;
import net.minecraft.class_757;

public final class PackLightmap {
	private static class_1043 texture;
	/**
	 * Compared by reference, so a new level forces a rebuild even at the same tick.
	 */
	private static Object level;
	private static long tick = Long.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE marks the cache invalid, which makes view return null and forces the next
	 * update to rebuild.
	 */
	private static int dimension = Integer.MIN_VALUE;

	private PackLightmap() {
	}

	public static void update(float delta, float torch) {
		var client = class_310.method_1551();
		int dimension = EnvironmentPack.dimension();
		// Clearing the cache here means re-enabling the lightmap or rejoining a world rebuilds at
		// once.
		if (!EnvironmentPack.enabled("lightmap") || client.field_1687 == null || client.field_1724 == null) {
			tick = Long.MIN_VALUE;
			PackLightmap.dimension = Integer.MIN_VALUE;
			return;
		}
		var maps = EnvironmentPack.data().lightmaps();
		// Keys look like "world0" or "world-1". A dimension without a base table leaves view
		// returning null.
		var basePixels = maps.get("world" + dimension);
		if (basePixels == null) {
			PackLightmap.dimension = Integer.MIN_VALUE;
			return;
		}
		// Rebuild at most once per game tick for the same level and dimension
		if (level == client.field_1687 && tick == client.field_1687.method_75260() && PackLightmap.dimension == dimension) return;
		tick = client.field_1687.method_75260();
		level = client.field_1687;
		PackLightmap.dimension = dimension;
		var camera = client.field_1773.method_19418();
		// Subtracts 0.2 and scales by 7/6 before clamping, so a camera value of 0.8 gives 0.7.
		double skyLight = PackMath.clamp((((float) (Object) camera.method_75756().method_75689(class_12206.field_64346, delta)) - 0.2) * 7.0 / 6.0);
		double blockLight = PackMath.clamp(torch + 0.5);
		double rain = client.field_1687.method_8430(delta);
		// Capping thunder at rain keeps thunder/rain at most 1, and it is only divided when
		// thunder > 0, which implies rain > 0.
		double thunder = Math.min(rain, client.field_1687.method_8478(delta));
		// The fallbacks chain: a missing rain table uses the base table, and a missing thunder
		// table uses the rain table.
		var rainPixels = maps.getOrDefault("world" + dimension + "_rain", basePixels);
		var thunderPixels = maps.getOrDefault("world" + dimension + "_thunder", rainPixels);
		double vision = client.field_1724.method_6059(class_1294.field_5925) ? class_757.method_3174(client.field_1724, delta) : client.field_1724.method_6059(class_1294.field_5927) ? client.field_1724.method_3140() : 0.0;
		double darkCause = client.field_1724.method_66279(class_1294.field_38092, delta) * client.field_1690.method_42472().method_41753();
		// The cosine varies with the player's field_6012 counter, and negative values are cut to
		// zero.
		double darkness = Math.max(0.0, Math.cos((client.field_1724.field_6012 - delta) * Math.PI * 0.025) * 0.45 * darkCause) * (double) client.field_1690.method_42472().method_41753();
		double gamma = Math.max(0.0, client.field_1690.method_42473().method_41753() - darkCause);
		double fullbright = Fullbright.active() ? (double) PixoClient.number("fullbright", "strength") : 0.0;
		double ambient = client.field_1773.method_3195(delta);
		// Created once and reused; each update overwrites all 256 pixels.
		if (texture == null) texture = new class_1043("Custom lightmap", 16, 16, false);
		for (int row = 0; row < 16; row++) for (int column = 0; column < 16; column++) {
			int color = rainPixels.light(column, row, skyLight, blockLight, vision);
			if (thunder > 0.0) color = PackMath.mix(color, thunderPixels.light(column, row, skyLight, blockLight, vision), thunder / rain);
			// Thunder is blended into rain first, and that result is blended over base by rain, so
			// at rain 0 only the base table shows.
			color = PackMath.mix(basePixels.light(column, row, skyLight, blockLight, vision), color, rain);
			color = PackMath.scale(color, 1.0 - ambient * 0.4);
			color = PackMath.lightEffects(color, gamma, darkness, fullbright);
			texture.method_4525().method_61941(column, row, 0xff000000 | color);
		}
		// method_4524 is called once, after all pixels have been written.
		texture.method_4524();
	}

	public static GpuTextureView view() {
		return !EnvironmentPack.enabled("lightmap") || dimension != EnvironmentPack.dimension() || texture == null ? null : texture.method_71659();
	}

	/**
	 * Besides freeing the texture, this resets the cache so a later update starts fresh.
	 */
	public static void close() {
		if (texture != null) {
			texture.close();
			texture = null;
		}
		level = null;
		tick = Long.MIN_VALUE;
		dimension = Integer.MIN_VALUE;
	}
}
