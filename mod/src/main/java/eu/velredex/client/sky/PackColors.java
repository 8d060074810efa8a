/*
 * Resolves pack colors for block tints, the standard biome colormaps and the sky and fog colors.
 * reload parses each palette's block selectors into per-block rules and publishes them as one
 * immutable map. block checks those rules first, then the pine, birch and lily pad entries.
 * standard and environment pick a palette by name. Every biome-dependent lookup goes through biome
 * and sample, which turn the biome, its climate and the Y level into the arguments of
 * Palette.sample. sync watches the colormap toggle and asks the renderer to rebuild, so chunks
 * that are already built get the new tints.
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

/** Pack-driven tinting. Standard colormaps can tint the vanilla sky/fog colors. */
public final class PackColors {
   /**
    * A palette applies to a block state only if every listed property has one of its listed
    * values. An empty states map matches every state of the block.
    */
   private record Rule(Palette palette, Map<String, Set<String>> states) {
      boolean matches(BlockState state) {
         for (var entry : this.states.entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            // A property the block does not define counts as a mismatch. The state's value is
            // lower-cased with the root locale before the lookup.
            if (property == null || !entry.getValue().contains(String.valueOf(state.getValue(property)).toLowerCase(Locale.ROOT))) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Replaced as a whole by reload and never changed in place. Render-side readers therefore see
    * either the old map or the new one in full, never a half-built map.
    */
   private static volatile Map<Block, List<Rule>> rules = Map.of();
   /**
    * Cheap gate for block: false when the pack has no selector rules and no pine, birch or lilypad
    * entries, so block returns null at once.
    */
   private static volatile boolean blockOverrides;
   /**
    * Only sync reads and writes this. It starts false, so a first call with the toggle off does
    * nothing.
    */
   private static boolean previousEnabled;

   /**
    * Compares the toggle with the last value seen and acts only on a change, so calling this often
    * costs one lookup.
    */
   public static void sync() {
      boolean next = EnvironmentPack.enabled("colormap");
      if (next == previousEnabled) {
         return;
      }

      previousEnabled = next;
      Minecraft mc = Minecraft.getInstance();
      if (mc.level != null && mc.levelRenderer != null) {
         // allChanged rebuilds the loaded chunks, so tints already baked in pick up the new state.
         // It is skipped when no level is loaded.
         mc.levelRenderer.allChanged();
      }
   }

   /**
    * Column order for grid palettes: sample uses a biome's index in this list as the image column,
    * so index 1 is plains.
    */
   private static final List<String> BIOMES = List.of(
      "the_void plains sunflower_plains snowy_plains ice_spikes desert swamp mangrove_swamp forest flower_forest birch_forest dark_forest pale_garden old_growth_birch_forest old_growth_pine_taiga old_growth_spruce_taiga taiga snowy_taiga savanna savanna_plateau windswept_hills windswept_gravelly_hills windswept_forest windswept_savanna jungle sparse_jungle bamboo_jungle badlands eroded_badlands wooded_badlands meadow cherry_grove grove snowy_slopes frozen_peaks jagged_peaks stony_peaks river frozen_river beach snowy_beach stony_shore warm_ocean lukewarm_ocean deep_lukewarm_ocean ocean deep_ocean cold_ocean deep_cold_ocean frozen_ocean deep_frozen_ocean mushroom_fields dripstone_caves lush_caves deep_dark nether_wastes warped_forest crimson_forest soul_sand_valley basalt_deltas the_end end_highlands end_midlands small_end_islands end_barrens"
         .split(" ")
   );

   /**
    * Must run after EnvironmentPack data changes. The rules and blockOverrides are derived from it
    * and are not updated otherwise.
    */
   public static void reload() {
      HashMap<Block, List<Rule>> map = new HashMap<>();

      for (Palette palette : EnvironmentPack.data().blocks()) {
         for (String entry : palette.blocks().trim().split("\\s+")) {
            try {
               String[] parts = entry.split(":");
               // A second part without '=' is taken as the path of a namespaced id. For example,
               // "minecraft:oak_leaves:persistent=true" gives n=2, while
               // "oak_leaves:persistent=true" gives n=1 and leaves the namespace to
               // Identifier.parse.
               int n = parts.length > 1 && !parts[1].contains("=") ? 2 : 1;
               Identifier id = Identifier.parse(n == 2 ? parts[0] + ":" + parts[1] : parts[0]);
               // Ids missing from the block registry are skipped quietly. Only selectors that
               // throw while being parsed reach the warning below.
               if (BuiltInRegistries.BLOCK.containsKey(id)) {
                  Block block = BuiltInRegistries.BLOCK.getValue(id);
                  HashMap<String, Set<String>> states = new HashMap<>();

                  for (int i = n; i < parts.length; i++) {
                     String[] kv = parts[i].split("=", 2);
                     if (kv.length != 2) {
                        throw new IllegalArgumentException("Invalid block properties");
                     }

                     // Values are comma-separated, so "axis=x,y" accepts either value. A repeated
                     // key replaces the earlier set.
                     states.put(kv[0], Set.copyOf(Arrays.asList(kv[1].split(","))));
                  }

                  // Several rules per block are kept in pack order. block returns the first one
                  // that matches.
                  map.computeIfAbsent(block, k -> new ArrayList<>()).add(new Rule(palette, Map.copyOf(states)));
               }
            } catch (Exception e) {
               PixoClient.LOG.warn("Custom Sky: ignoring block selector {}", entry);
            }
         }
      }

      // Lists and map are frozen before publishing, so the volatile field never exposes a mutable
      // collection.
      map.replaceAll((b, list) -> List.copyOf(list));
      rules = Map.copyOf(map);
      EnvironmentPack.Data data = EnvironmentPack.data();
      // Computed from the local map, which was built in this same pass.
      blockOverrides = !map.isEmpty() || data.colors().containsKey("pine") || data.colors().containsKey("birch") || data.constants().containsKey("lilypad");
   }

   /**
    * Returns an 0xRRGGBB color, or null when the pack supplies nothing for this state. A negative
    * tint skips the pine, birch and lily pad entries, but selector rules still apply.
    */
   public static Integer block(BlockAndTintGetter world, BlockPos pos, BlockState state, int tint) {
      if (blockOverrides && EnvironmentPack.enabled("colormap")) {
         for (Rule rule : rules.getOrDefault(state.getBlock(), List.of())) {
            if (rule.matches(state)) {
               return sample(rule.palette, world, pos);
            }
         }

         if (tint < 0) {
            return null;
         } else {
            // Spruce leaves read the "pine" palette and birch leaves the "birch" palette. Other
            // blocks get no name and fall through to null.
            String name = state.is(Blocks.SPRUCE_LEAVES) ? "pine" : (state.is(Blocks.BIRCH_LEAVES) ? "birch" : null);
            if (state.is(Blocks.LILY_PAD)) {
               // The lilypad constant is returned as-is. It is null if the pack does not define
               // it.
               return EnvironmentPack.data().constants().get("lilypad");
            } else {
               if (name != null) {
                  Palette palette = EnvironmentPack.data().colors().get(name);
                  if (palette != null) {
                     return sample(palette, world, pos);
                  }
               }

               return null;
            }
         }
      }

      return null;
   }

   /**
    * True for any state of a block that has at least one rule, whether or not its properties
    * match.
    */
   public static boolean customBlock(BlockState state) {
      return EnvironmentPack.enabled("colormap") && rules.containsKey(state.getBlock());
   }

   /**
    * kind names a colors entry such as "grass" or "foliage". Null means the pack has no palette
    * for it, or the colormap feature is off.
    */
   public static Integer standard(String kind, BlockAndTintGetter world, BlockPos pos) {
      if (!EnvironmentPack.data().colors().isEmpty() && EnvironmentPack.enabled("colormap")) {
         Map<String, Palette> colors = EnvironmentPack.data().colors();
         Palette palette = colors.get(kind);
         Holder<Biome> biome = biome(world, pos);
         String name = biome == null ? "" : biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
         // In swamp and mangrove swamp, "grass" and "foliage" switch to the swampgrass and
         // swampfoliage palettes when present. Any other kind looks itself up again, so it stays
         // unchanged. An unknown biome yields "" and no swap.
         if (name.equals("swamp") || name.equals("mangrove_swamp")) {
            palette = colors.getOrDefault(kind.equals("grass") ? "swampgrass" : (kind.equals("foliage") ? "swampfoliage" : kind), palette);
         }

         return palette == null ? null : sample(palette, world, pos);
      } else {
         return null;
      }
   }

   /**
    * Returns null when either argument is null or the getter is neither a PaletteSliceAccess nor a
    * LevelReader. sample then falls back to the palette's fixed color.
    */
   public static Holder<Biome> biome(BlockAndTintGetter world, BlockPos pos) {
      if (world != null && pos != null) {
         if (world instanceof PaletteSliceAccess slice) {
            return slice.pixo$biomes().getBiome(pos.getX(), pos.getY(), pos.getZ());
         } else {
            return world instanceof LevelReader reader ? reader.getBiome(pos) : null;
         }
      } else {
         return null;
      }
   }

   /**
    * Fixed palettes and positions without a biome give palette.color. Otherwise the biome's base
    * temperature, its downfall, its column in BIOMES and the position are passed to
    * Palette.sample.
    */
   public static int sample(Palette palette, BlockAndTintGetter world, BlockPos pos) {
      if (palette.format().equals("fixed")) {
         return palette.color();
      } else {
         Holder<Biome> holder = biome(world, pos);
         if (holder == null) {
            return palette.color();
         } else {
            Biome biome = holder.value();
            Biome.ClimateSettings climate = ((PaletteBiomeAccess)biome).pixo$climate();
            // A biome without a registry key is treated as plains. A name missing from BIOMES also
            // maps to column 1, which is plains.
            String name = holder.unwrapKey().map(k -> k.identifier().getPath()).orElse("plains");
            int column = BIOMES.indexOf(name);
            if (column < 0) {
               column = 1;
            }

            // Above Y 80 temperature drops by 0.00166667 per block. At Y 140 that is 60 blocks,
            // about 0.1 lower.
            double temperature = biome.getBaseTemperature() - Math.max(0, pos.getY() - 80) * 0.00166667;
            return palette.sample(temperature, climate.downfall(), column, pos.getX(), pos.getY(), pos.getZ());
         }
      }
   }

   /**
    * kind is "sky", "fog" or another colors key. original is returned whenever the pack has
    * nothing to offer. Results are forced to full alpha.
    */
   public static int environment(String kind, Camera camera, float delta, int original) {
      if (!EnvironmentPack.enabled("colormap")) {
         return original;
      } else {
         int dim = EnvironmentPack.dimension();
         EnvironmentPack.Data data = EnvironmentPack.data();
         // Only the End sky and the Nether and End fog (dimension 1 and -1) have constant
         // overrides. Every other case gets a null key.
         String key = kind.equals("sky") ? (dim == 1 ? "sky.end" : null) : (kind.equals("fog") ? (dim == -1 ? "fog.nether" : (dim == 1 ? "fog.end" : null)) : null);
         // When a sky or fog constant is missing outside dimension 0, the else-if below sends
         // control back to original. Other kinds use their palette in any dimension.
         if (key != null && data.constants().containsKey(key)) {
            return 0xFF000000 | data.constants().get(key);
         } else if (!kind.equals("sky") && !kind.equals("fog") || dim == 0) {
            Palette palette = data.colors().get(kind.equals("sky") ? "sky0" : (kind.equals("fog") ? "fog0" : kind));
            if (palette == null) {
               return original;
            } else {
               Minecraft mc = Minecraft.getInstance();
               int color = sample(palette, mc.level, camera.blockPosition());
               if (kind.equals("sky") || kind.equals("fog")) {
                  double light = camera.attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, delta);
                  // Dims sky and fog by the clamped sky light factor and by weather: rain removes
                  // up to 40% and thunder up to 50%. For example, light 1, full rain and no
                  // thunder give a factor of 0.6.
                  color = PackMath.scale(color, PackMath.clamp(light) * (1.0 - mc.level.getRainLevel(delta) * 0.4) * (1.0 - mc.level.getThunderLevel(delta) * 0.5));
               }

               return 0xFF000000 | color;
            }
         } else {
            return original;
         }
      }
   }

   private PackColors() {
   }
}
