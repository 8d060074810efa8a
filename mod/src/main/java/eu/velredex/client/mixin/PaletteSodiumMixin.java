/*
 * Replaces Sodium's per-quad tinting whenever PackColors has a color for the current block, its
 * position and the quad's tint index. Each of the four vertices gets the pack color multiplied
 * with its base color, and the normal tint is skipped. The slice, pos and state fields come from
 * the inherited render context.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.sky.PackColors;

import net.caffeinemc.mods.sodium.api.util.ColorMixer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies palette layer colors to Sodium's block quads in place of the normal tint,
 * multiplied component-wise with each vertex's base color.
 */
@Mixin(value = BlockRenderer.class, remap = false)
public abstract class PaletteSodiumMixin extends AbstractBlockRenderContext {

    @Inject(method = "tintQuad", at = @At("HEAD"), cancellable = true)
    private void palette(MutableQuadViewImpl quad, CallbackInfo ci) {
        // slice, pos and state describe the block currently being built. A null result means
        // Sodium's own tint path runs as usual.
        Integer color = PackColors.block(slice, pos, state, quad.getTintIndex());
        if (color == null) return;
        for (int i = 0; i < 4; i++) {
            // The pack color carries no alpha, so full opacity is ORed in before the multiply. For
            // example, color 0x80FF40 over a white 0xFFFFFFFF base gives 0xFF80FF40.
            quad.setColor(i, ColorMixer.mulComponentWise(0xFF000000 | color, quad.baseColor(i)));
        }
        // Cancelling only after all four vertices are written keeps the normal tint from being
        // applied on top.
        ci.cancel();
    }
}
