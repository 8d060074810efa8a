/*
 * Handles texture solidify for RGBA images through TransparentPixels, which works on the array
 * from getPixelsABGR. Afterwards only pixels whose alpha is zero are written back.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import eu.velredex.client.performance.TransparentPixels;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces vanilla solidify for RGBA images, writing back only the fully transparent pixels. */
@Mixin(TextureUtil.class)
public class TextureSolidifyMixin {
    @Inject(method = "solidify", at = @At("HEAD"), cancellable = true)
    private static void pixo$solidify(NativeImage image, CallbackInfo ci) {
        // Non-RGBA images return before the cancel, so vanilla solidify still handles them.
        if (image.format() != NativeImage.Format.RGBA) return;
        int[] pixels = image.getPixelsABGR();
        int width = image.getWidth();
        // Pixels are written back only when solidify returns true; otherwise the image keeps its
        // current pixels.
        if (TransparentPixels.solidify(pixels, width, image.getHeight())) {
            for (int index = 0; index < pixels.length; index++)
                if ((pixels[index] >>> 24) == 0) image.setPixelABGR(index % width, index / width, pixels[index]);
        }
        // Cancelled for every RGBA image, whether or not any pixel was written.
        ci.cancel();
    }
}
