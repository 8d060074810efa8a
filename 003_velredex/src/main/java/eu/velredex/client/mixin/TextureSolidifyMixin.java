package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.TextureUtil;

import eu.velredex.client.performance.TransparentPixels;

import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TextureUtil.class)
public class TextureSolidifyMixin {
    /** Replaces vanilla solidify for RGBA images: TransparentPixels fills the pixel data,
     *  and the fully transparent pixels are written back into the image. */
    @Inject(method = "solidify", at = @At("HEAD"), cancellable = true)
    private static void pixo$solidify(class_1011 image, CallbackInfo ci) {
        // Other formats fall through to the vanilla method.
        if (image.method_4318() != class_1011.class_1012.field_4997) return; // not RGBA
        int[] pixels = image.method_48463();
        int width = image.method_4307();
        // Only pixels with alpha 0 are written back, in row-major order: with width 16, index 35
        // is x 3, y 2. Vanilla is cancelled whether or not this returns true.
        if (TransparentPixels.solidify(pixels, width, image.method_4323()))
            for (int i = 0; i < pixels.length; i++)
                if (pixels[i] >>> 24 == 0) image.method_4305(i % width, i / width, pixels[i]);
        ci.cancel();
    }
}
