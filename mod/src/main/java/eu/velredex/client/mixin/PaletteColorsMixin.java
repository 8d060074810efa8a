/*
 * Lets PackColors override the biome-averaged grass, foliage and water colors at a position. Each
 * hook asks PackColors for its named color; when one comes back, it sets it as the result, which
 * cancels the vanilla averaging, and otherwise the vanilla code runs.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.sky.PackColors;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Biome grass / foliage / water averages. */
@Mixin(BiomeColors.class)
public class PaletteColorsMixin {

    /**
     * Injected at method start, so a non-null result skips the vanilla blend entirely. A null
     * result means no override for this position.
     */
    @Inject(method = "getAverageGrassColor", at = @At("HEAD"), cancellable = true)
    private static void grass(BlockAndTintGetter world, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        Integer c = PackColors.standard("grass", world, pos);
        if (c != null) cir.setReturnValue(c);
    }

    @Inject(method = "getAverageFoliageColor", at = @At("HEAD"), cancellable = true)
    private static void foliage(BlockAndTintGetter world, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        Integer c = PackColors.standard("foliage", world, pos);
        if (c != null) cir.setReturnValue(c);
    }

    /**
     * Same pattern as the other two hooks, which differ only in the key string passed to
     * PackColors.standard.
     */
    @Inject(method = "getAverageWaterColor", at = @At("HEAD"), cancellable = true)
    private static void water(BlockAndTintGetter world, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        Integer c = PackColors.standard("water", world, pos);
        if (c != null) cir.setReturnValue(c);
    }
}
