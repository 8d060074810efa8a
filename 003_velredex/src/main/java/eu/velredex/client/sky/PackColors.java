/*
 * Resolves custom tint colors from the environment pack. reload parses each palette's block
 * selectors into per-block Rule lists and sets a quick-exit flag. block, standard and environment
 * each choose a palette and pass it to sample, which finds the biome at the position and reads the
 * palette by adjusted temperature, climate value and biome column. rules and blockOverrides are
 * volatile and replaced whole by reload. sync only tracks whether the colormap switch has changed.
 */
package eu.velredex.client.sky;

import eu.velredex.client.PixoClient;
import eu.velredex.client.mixin.PaletteBiomeAccess;
import eu.velredex.client.mixin.PaletteSliceAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_12206;
import net.minecraft.class_1920;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4538;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

public final class PackColors {
	/**
	 * The order of this list sets the palette column. sample uses indexOf here, so a biome not in
	 * the list falls back to column 1 (plains), and the_void is column 0.
	 */
	private static final List<String> BIOMES = List.of("the_void plains sunflower_plains snowy_plains ice_spikes desert swamp mangrove_swamp forest flower_forest birch_forest dark_forest pale_garden old_growth_birch_forest old_growth_pine_taiga old_growth_spruce_taiga taiga snowy_taiga savanna savanna_plateau windswept_hills windswept_gravelly_hills windswept_forest windswept_savanna jungle sparse_jungle bamboo_jungle badlands eroded_badlands wooded_badlands meadow cherry_grove grove snowy_slopes frozen_peaks jagged_peaks stony_peaks river frozen_river beach snowy_beach stony_shore warm_ocean lukewarm_ocean deep_lukewarm_ocean ocean deep_ocean cold_ocean deep_cold_ocean frozen_ocean deep_frozen_ocean mushroom_fields dripstone_caves lush_caves deep_dark nether_wastes warped_forest crimson_forest soul_sand_valley basalt_deltas the_end end_highlands end_midlands small_end_islands end_barrens".split(" "));

	/**
	 * Pairs a palette with required property values. An empty states map matches every state of
	 * the block.
	 */
	private record Rule(Palette palette, Map<String, Set<String>> states) {
		/**
		 * Every listed property must exist on the block's state definition, and its lowercased
		 * value must be in the allowed set. One miss rejects the rule.
		 */
		boolean matches(class_2680 block) {
			for (var state : states.entrySet()) {
				var property = block.method_26204().method_9595().method_11663(state.getKey());
				if (property == null || !state.getValue().contains(String.valueOf(block.method_11654(property)).toLowerCase(Locale.ROOT))) return false;
			}
			return true;
		}
	}

	/**
	 * Readers see either the whole old map or the whole new one, because reload publishes a fully
	 * frozen copy in one assignment.
	 */
	private static volatile Map<class_2248, List<Rule>> rules = Map.of();
	/**
	 * Lets block return null at once when the pack defines no block-level override.
	 */
	private static volatile boolean blockOverrides;
	/**
	 * Starts false, so the first sync call that sees colormap enabled triggers a refresh.
	 */
	private static boolean previousEnabled;

	private PackColors() {
	}

	/**
	 * Acts only when the colormap switch changes. It then calls method_3279 on field_1769, but
	 * only if both field_1687 and field_1769 exist, so the work happens once per toggle.
	 */
	public static void sync() {
		boolean next = EnvironmentPack.enabled("colormap");
		if (next == previousEnabled) return;
		previousEnabled = next;
		var client = class_310.method_1551();
		if (client.field_1687 != null && client.field_1769 != null) client.field_1769.method_3279();
	}

	/**
	 * Each selector appends one Rule to its block's list in palette order, so earlier palettes win
	 * in block. Unregistered ids are skipped silently, and malformed selectors are logged and
	 * skipped.
	 */
	public static void reload() {
		var next = new HashMap<class_2248, List<Rule>>();
		for (var palette : EnvironmentPack.data().blocks()) {
			for (var text : palette.blocks().trim().split("\\s+")) try {
				// Selector: [namespace:]path followed by optional key=value1,value2 parts
				var parts = text.split(":");
				// "minecraft:oak_leaves:persistent=true" gives begin 2 and the id
				// "minecraft:oak_leaves". In "oak_leaves:persistent=true", parts[1] contains '=',
				// so begin is 1 and only "oak_leaves" forms the id.
				int begin = parts.length > 1 && !parts[1].contains("=") ? 2 : 1;
				var id = class_2960.method_60654(begin == 2 ? parts[0] + ":" + parts[1] : parts[0]);
				if (!class_7923.field_41175.method_10250(id)) continue;
				var block = class_7923.field_41175.method_63535(id);
				var states = new HashMap<String, Set<String>>();
				for (int i = begin; i < parts.length; i++) {
					var pair = parts[i].split("=", 2);
					// A trailing part without '=', such as a third colon segment holding a bare
					// word, lands in the catch and is logged.
					if (pair.length != 2) throw new IllegalArgumentException("Invalid block properties");
					states.put(pair[0], Set.copyOf(Arrays.asList(pair[1].split(","))));
				}
				next.computeIfAbsent(block, key -> new ArrayList<>()).add(new Rule(palette, Map.copyOf(states)));
			} catch (Exception error) {
				PixoClient.LOG.warn("Custom Sky: ignoring block selector {}", text);
			}
		}
		next.replaceAll((key, value) -> List.copyOf(value));
		rules = Map.copyOf(next);
		var data = EnvironmentPack.data();
		// pine, birch and lilypad entries also count, because block handles them even when no
		// selector rules exist.
		blockOverrides = !next.isEmpty() || data.colors().containsKey("pine") || data.colors().containsKey("birch") || data.constants().containsKey("lilypad");
	}

	public static Integer block(class_1920 level, class_2338 pos, class_2680 state, int index) {
		if (!blockOverrides || !EnvironmentPack.enabled("colormap")) return null;
		for (var rule : rules.getOrDefault(state.method_26204(), List.of())) if (rule.matches(state)) return sample(rule.palette(), level, pos);
		// A negative index stops here, after selector rules but before the pine, birch and lilypad
		// handling.
		if (index < 0) return null;
		String key = state.method_27852(class_2246.field_9988) ? "pine" : state.method_27852(class_2246.field_10539) ? "birch" : null;
		// Returns the lilypad constant directly, which is null if the pack has no such constant.
		if (state.method_27852(class_2246.field_10588)) return EnvironmentPack.data().constants().get("lilypad");
		if (key != null) {
			var palette = EnvironmentPack.data().colors().get(key);
			if (palette != null) return sample(palette, level, pos);
		}
		return null;
	}

	/**
	 * True for any block that has selector rules, even if none of them matches this particular
	 * state.
	 */
	public static boolean customBlock(class_2680 state) {
		return EnvironmentPack.enabled("colormap") && rules.containsKey(state.method_26204());
	}

	/**
	 * In swamp and mangrove_swamp, grass reads swampgrass and foliage reads swampfoliage. Any
	 * other name stays unchanged, and a missing swamp key keeps the base palette.
	 */
	public static Integer standard(String name, class_1920 level, class_2338 pos) {
		if (EnvironmentPack.data().colors().isEmpty() || !EnvironmentPack.enabled("colormap")) return null;
		var colors = EnvironmentPack.data().colors();
		var palette = colors.get(name);
		var biome = biome(level, pos);
		var id = biome == null ? "" : biome.method_40230().map(key -> key.method_29177().method_12832()).orElse("");
		if (id.equals("swamp") || id.equals("mangrove_swamp")) palette = colors.getOrDefault(name.equals("grass") ? "swampgrass" : name.equals("foliage") ? "swampfoliage" : name, palette);
		return palette == null ? null : sample(palette, level, pos);
	}

	/**
	 * Prefers the PaletteSliceAccess lookup by coordinates and falls back to method_23753. Null
	 * level or position, or any other level type, gives null.
	 */
	public static class_6880<class_1959> biome(class_1920 level, class_2338 pos) {
		if (level == null || pos == null) return null;
		if (level instanceof PaletteSliceAccess slice) return slice.pixo$biomes().getBiome(pos.method_10263(), pos.method_10264(), pos.method_10260());
		if (level instanceof class_4538 source) return source.method_23753(pos);
		return null;
	}

	public static int sample(Palette palette, class_1920 level, class_2338 pos) {
		// Fixed palettes skip the biome lookup entirely.
		if (palette.format().equals("fixed")) return palette.color();
		var biome = biome(level, pos);
		if (biome == null) return palette.color();
		var source = biome.comp_349();
		var climate = ((PaletteBiomeAccess) (Object) source).pixo$climate();
		String id = biome.method_40230().map(key -> key.method_29177().method_12832()).orElse("plains");
		int column = BIOMES.indexOf(id);
		if (column < 0) column = 1;
		// Temperature drops with altitude above y=80
		double temperature = source.method_8712() - Math.max(0, pos.method_10264() - 80) * 0.00166667;
		return palette.sample(temperature, climate.comp_846(), column, pos.method_10263(), pos.method_10264(), pos.method_10260());
	}

	/**
	 * End sky and End or Nether fog use pack constants when present. Otherwise sky and fog are
	 * tinted from sky0 and fog0 only in dimension 0, while other names use their own palette in
	 * any dimension.
	 */
	public static int environment(String name, class_4184 camera, float delta, int original) {
		if (!EnvironmentPack.enabled("colormap")) return original;
		int dimension = EnvironmentPack.dimension();
		var data = EnvironmentPack.data();
		// Nether sky has no constant, so it reaches the dimension check below and keeps the
		// original color.
		String constant = (name.equals("sky") ? dimension == 1 ? "sky.end" : null : name.equals("fog") ? dimension == -1 ? "fog.nether" : dimension == 1 ? "fog.end" : null : null);
		if (constant != null && data.constants().containsKey(constant)) return 0xff000000 | data.constants().get(constant);
		if ((name.equals("sky") || name.equals("fog")) && dimension != 0) return original;
		var palette = data.colors().get(name.equals("sky") ? "sky0" : name.equals("fog") ? "fog0" : name);
		if (palette == null) return original;
		var client = class_310.method_1551();
		int color = sample(palette, client.field_1687, camera.method_19328());
		if (name.equals("sky") || name.equals("fog")) {
			double light = camera.method_75756().method_75689(class_12206.field_64346, delta);
			// With light 1 and both weather values at 1, the factor is 1*0.6*0.5 = 0.3.
			color = PackMath.scale(color, PackMath.clamp(light) * (1.0 - client.field_1687.method_8430(delta) * 0.4) * (1.0 - client.field_1687.method_8478(delta) * 0.5));
		}
		return 0xff000000 | color;
	}
}
