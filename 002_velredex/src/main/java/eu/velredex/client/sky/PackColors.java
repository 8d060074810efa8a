/*
 * Replaces block, biome and sky/fog colours with colours sampled from the environment pack's
 * palettes, leaving vanilla colours wherever no palette applies. reload turns each palette's block
 * selectors into per-block rules and publishes them through volatile fields. block, standard and
 * environment pick a palette and pass it to sample, which chooses a biome column and a
 * temperature/downfall pair for the position. A null result tells the caller to keep the vanilla
 * colour. sync watches the colormap toggle and asks the level renderer to rebuild when it flips.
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

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Rule-driven colormap lookup. Unmatched blocks keep vanilla colors. */
public final class PackColors {
 /**
  * One selector: the palette to use and, per block property name, the values it accepts.
  */
 private record Rule(Palette palette, Map<String, Set<String>> states) {
  /**
   * Every property constraint must hold, and a property the block lacks fails the rule. State
   * values are lower-cased before lookup, so selector values must be written in lower case to
   * match.
   */
  boolean matches(BlockState state) {
   for (var entry : states.entrySet()) {
    Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
    if (property == null || !entry.getValue().contains(String.valueOf(state.getValue(property)).toLowerCase(Locale.ROOT))) return false;
   } return true;
  }
 }
 /**
  * rules and blockOverrides are swapped whole by reload and read from render code, hence volatile
  * and immutable; previousEnabled only tracks the last toggle state sync saw.
  */
 private static volatile Map<Block, List<Rule>> rules = Map.of(); private static volatile boolean blockOverrides; private static boolean previousEnabled;
 public static void sync() {
  // Rebuilding only when the toggle changes avoids reloading every chunk on each call; the rebuild
  // recolours chunks already built with the old tint.
  boolean next = EnvironmentPack.enabled("colormap"); if (next == previousEnabled) return; previousEnabled = next;
  Minecraft mc = Minecraft.getInstance(); if (mc.level != null && mc.levelRenderer != null) mc.levelExtractor.allChanged();
 }

 /**
  * Biome order defines the palette column: index 0 is the_void and 1 is plains, which sample also
  * uses for unknown biomes.
  */
 private static final List<String> BIOMES = List.of("the_void plains sunflower_plains snowy_plains ice_spikes desert swamp mangrove_swamp forest flower_forest birch_forest dark_forest pale_garden old_growth_birch_forest old_growth_pine_taiga old_growth_spruce_taiga taiga snowy_taiga savanna savanna_plateau windswept_hills windswept_gravelly_hills windswept_forest windswept_savanna jungle sparse_jungle bamboo_jungle badlands eroded_badlands wooded_badlands meadow cherry_grove grove snowy_slopes frozen_peaks jagged_peaks stony_peaks river frozen_river beach snowy_beach stony_shore warm_ocean lukewarm_ocean deep_lukewarm_ocean ocean deep_ocean cold_ocean deep_cold_ocean frozen_ocean deep_frozen_ocean mushroom_fields dripstone_caves lush_caves deep_dark nether_wastes warped_forest crimson_forest soul_sand_valley basalt_deltas the_end end_highlands end_midlands small_end_islands end_barrens".split(" "));

 public static void reload() {
  Map<Block, List<Rule>> map = new HashMap<>();
  for (Palette palette : EnvironmentPack.data().blocks()) {
   // Selectors are whitespace-separated; each is a block id optionally followed by :key=v1,v2
   // groups.
   for (String entry : palette.blocks().trim().split("\\s+")) {
    try {
     // A second part without "=" is the path of a namespaced id, so n is 2; otherwise the first
     // part is a bare id. Example: "minecraft:oak_leaves:persistent=true" gives id
     // minecraft:oak_leaves with persistent in {true}, while "oak_leaves:distance=1,2" gives
     // distance in {1, 2}.
     String[] parts = entry.split(":"); int n = parts.length > 1 && !parts[1].contains("=") ? 2 : 1;
     Identifier id = Identifier.parse(n == 2 ? parts[0] + ":" + parts[1] : parts[0]);
     // Unknown block ids are skipped without a warning; malformed ids or properties throw and are
     // logged below.
     if (BuiltInRegistries.BLOCK.containsKey(id)) {
      Block block = BuiltInRegistries.BLOCK.getValue(id); Map<String, Set<String>> states = new HashMap<>();
      for (int i = n; i < parts.length; i++) {
       String[] kv = parts[i].split("=", 2); if (kv.length != 2) throw new IllegalArgumentException("Invalid block properties");
       states.put(kv[0], Set.copyOf(Arrays.asList(kv[1].split(","))));
      } map.computeIfAbsent(block, k -> new ArrayList<>()).add(new Rule(palette, Map.copyOf(states)));
     }
    } catch (Exception e) { PixoClient.LOG.warn("Custom Sky: ignoring block selector {}", entry); }
   }
  }
  // Lists and map are frozen before publishing, so readers never see a rule set that is still
  // being built.
  map.replaceAll((b, list) -> List.copyOf(list)); rules = Map.copyOf(map);
  var data = EnvironmentPack.data();
  // Lets block return early when the pack has no rules and none of the built-in fallback palettes.
  blockOverrides = !map.isEmpty() || data.colors().containsKey("pine") || data.colors().containsKey("birch") || data.constants().containsKey("lilypad");
 }

 /**
  * Returns a colour, or null for vanilla. Explicit rules are tried in pack order and the first
  * match wins; a negative index skips the spruce, birch and lily pad fallbacks.
  */
 public static Integer block(BlockAndTintGetter level, BlockPos pos, BlockState state, int index) {
  if (!blockOverrides || !EnvironmentPack.enabled("colormap")) return null;
  for (Rule rule : rules.getOrDefault(state.getBlock(), List.of())) if (rule.matches(state)) return sample(rule.palette(), level, pos);
  if (index < 0) return null;
  // Built-in fallbacks for spruce leaves, birch leaves and lily pads.
  String name = state.is(Blocks.SPRUCE_LEAVES) ? "pine" : state.is(Blocks.BIRCH_LEAVES) ? "birch" : null;
  // Yields the lilypad constant, or null when the pack sets none.
  if (state.is(Blocks.LILY_PAD)) return EnvironmentPack.data().constants().get("lilypad");
  if (name != null) { Palette p = EnvironmentPack.data().colors().get(name); if (p != null) return sample(p, level, pos); }
  return null;
 }

 /**
  * Only explicit rules count here, not the built-in fallbacks.
  */
 public static boolean customBlock(BlockState state) { return EnvironmentPack.enabled("colormap") && rules.containsKey(state.getBlock()); }

 /**
  * codec names the palette; in swamp and mangrove swamp biomes grass and foliage switch to
  * swampgrass and swampfoliage when the pack defines them, otherwise the normal palette stays.
  */
 public static Integer standard(String codec, BlockAndTintGetter level, BlockPos pos) {
  var colors = EnvironmentPack.data().colors();
  if (colors.isEmpty() || !EnvironmentPack.enabled("colormap")) return null;
  Palette p = colors.get(codec); Holder<Biome> holder = biome(level, pos);
  String biome = holder == null ? "" : holder.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
  if (biome.equals("swamp") || biome.equals("mangrove_swamp")) p = colors.getOrDefault(codec.equals("grass") ? "swampgrass" : codec.equals("foliage") ? "swampfoliage" : codec, p);
  return p == null ? null : sample(p, level, pos);
 }

 /**
  * Reads biomes straight from a palette slice when the level exposes one, else asks a LevelReader;
  * null for any other level or null input.
  */
 public static Holder<Biome> biome(BlockAndTintGetter level, BlockPos pos) {
  if (level == null || pos == null) return null;
  if (level instanceof PaletteSliceAccess access) return access.pixo$biomes().getBiome(pos.getX(), pos.getY(), pos.getZ());
  return level instanceof LevelReader reader ? reader.getBiome(pos) : null;
 }

 /**
  * Fixed palettes and positions without a biome return the base colour. Otherwise temperature
  * drops 0.00166667 per block above y 80, so at y 200 it is 0.2 below the biome's base, and
  * downfall comes from the biome's climate settings.
  */
 public static int sample(Palette palette, BlockAndTintGetter level, BlockPos pos) {
  if (palette.format().equals("fixed")) return palette.color();
  Holder<Biome> holder = biome(level, pos);
  if (holder == null) return palette.color();
  Biome biome = holder.value(); Biome.ClimateSettings climate = ((PaletteBiomeAccess) (Object) biome).pixo$climate();
  // A biome without a key counts as plains, and a name outside BIOMES also uses column 1.
  String name = holder.unwrapKey().map(k -> k.identifier().getPath()).orElse("plains"); int column = BIOMES.indexOf(name);
  if (column < 0) column = 1;
  double temperature = biome.getBaseTemperature() - Math.max(0, pos.getY() - 80) * 0.00166667;
  return palette.sample(temperature, climate.downfall(), column, pos.getX(), pos.getY(), pos.getZ());
 }

 /**
  * Returns the vanilla colour unless the colormap toggle is on and a constant or palette applies;
  * every replacement carries full alpha.
  */
 public static int environment(String id, Camera camera, float tick, int vanilla) {
  if (!EnvironmentPack.enabled("colormap")) return vanilla;
  int dim = EnvironmentPack.dimension(); var data = EnvironmentPack.data();
  // Only dimension 1 has a sky constant (sky.end); fog has fog.nether for -1 and fog.end for 1.
  String key = id.equals("sky") ? dim == 1 ? "sky.end" : null : id.equals("fog") ? dim == -1 ? "fog.nether" : dim == 1 ? "fog.end" : null : null;
  if (key != null && data.constants().containsKey(key)) return 0xFF000000 | data.constants().get(key);
  // Sky and fog outside dimension 0 stay vanilla unless a constant already applied.
  if ((id.equals("sky") || id.equals("fog")) && dim != 0) return vanilla;
  // Sky and fog use the sky0 and fog0 palettes; any other id names its palette directly.
  Palette p = data.colors().get(id.equals("sky") ? "sky0" : id.equals("fog") ? "fog0" : id); if (p == null) return vanilla;
  Minecraft mc = Minecraft.getInstance(); int color = sample(p, mc.level, camera.blockPosition());
  if (id.equals("sky") || id.equals("fog")) {
   // Darken by sky light, rain and thunder.
   double legacySun = camera.attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, tick); double scale = PackMath.clamp(legacySun) * (1 - mc.level.getRainLevel(tick) * .4) * (1 - mc.level.getThunderLevel(tick) * .5);
   // Example: a clamped light factor of 1 with rain and thunder both at 1 gives 1 × 0.6 × 0.5 =
   // 0.3 of the sampled colour.
   color = PackMath.scale(color, scale);
  } return 0xFF000000 | color;
 }
 private PackColors() {}
}
