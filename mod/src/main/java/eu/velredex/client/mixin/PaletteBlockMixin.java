/*
 * Intercepts the tint source that BlockColors returns for a block state and layer, and hands back
 * a wrapper that first asks PackColors for a color at the block's position and layer. When
 * PackColors gives null, the wrapper falls back to the original source. Wrappers are cached per
 * original source identity and layer, so repeated lookups return the same object. The cache map is
 * shared across all calls and guarded by its own monitor.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import eu.velredex.client.sky.PackColors;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the returned BlockTintSource once per (original source identity × tint layer
 * index). The layer index lets the pack colors tell which tint a source serves.
 */
@Mixin(BlockColors.class)
public class PaletteBlockMixin {

    /**
     * The outer map compares sources by identity, not equals, so two distinct sources that compare
     * equal still get separate wrappers. The inner map is keyed by layer index. Nothing here
     * removes entries, so the map grows with the number of distinct source and layer pairs seen.
     */
    @Unique
    private final Map<BlockTintSource, Map<Integer, BlockTintSource>> pixo$tints =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Runs on every return of getTintSource. The original result arrives as source, followed by
     * the method's state and layer arguments. A null source is wrapped too, and its wrapper then
     * answers -1 or an empty property set.
     */
    @ModifyReturnValue(method = "getTintSource", at = @At("RETURN"))
    private BlockTintSource tint(BlockTintSource source, BlockState state, int layer) {
        // The synchronized map only locks single calls. Holding its monitor makes the two nested
        // computeIfAbsent steps one atomic step, and the inner HashMap is only touched under this
        // lock.
        synchronized (pixo$tints) {
            return pixo$tints.computeIfAbsent(source, k -> new HashMap<>())
                    .computeIfAbsent(layer, k -> new PaletteSource(source, layer));
        }
    }

    /**
     * Keeps the layer so PackColors can tell which tint the wrapper serves. The cache holds one
     * instance per source and layer pair, so record equality is never relied on.
     */
    private record PaletteSource(BlockTintSource original, int layer) implements BlockTintSource {
        /**
         * Without a world and position PackColors is not consulted, so the original color passes
         * through unchanged.
         */
        @Override public int color(BlockState state) {
            return original == null ? -1 : original.color(state);
        }

        @Override public int colorInWorld(BlockState state, BlockAndTintGetter world, BlockPos pos) {
            // A non-null pack color wins. Otherwise the original's own colorInWorld is used, so a
            // position and layer with no pack entry keeps its normal tint.
            Integer c = PackColors.block(world, pos, state, layer);
            return c != null ? c : original == null ? -1 : original.colorInWorld(state, world, pos);
        }

        @Override public int colorAsTerrainParticle(BlockState state, BlockAndTintGetter world, BlockPos pos) {
            // Same lookup as colorInWorld, so terrain particles get the same pack color as the
            // tinted block.
            Integer c = PackColors.block(world, pos, state, layer);
            return c != null ? c : original == null ? -1 : original.colorAsTerrainParticle(state, world, pos);
        }

        @Override public Set<Property<?>> relevantProperties() {
            return original == null ? Set.of() : original.relevantProperties();
        }
    }
}
