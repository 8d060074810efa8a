/*
 * Recolors the overlay texture used for the hit flash from the hit color settings each time its
 * texture view is requested. Pixels are rewritten and uploaded only when the computed color
 * differs from the last one.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTextureView;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OverlayTexture.class)
public class HitColorMixin {
    @Shadow @Final private DynamicTexture texture;
    /**
     * Starts at the default color, so nothing is uploaded until the settings produce a different
     * value.
     */
    @Unique private int color = 0xb2ff0000;

    @Inject(method = "getTextureView", at = @At("HEAD"))
    private void tint(CallbackInfoReturnable<GpuTextureView> callback) {
        // Alpha is round(255 × (1 − opacity/100)) shifted into the top byte, and RGB comes from
        // the parsed color. For example, opacity 30 gives round(178.5) = 179, which is 0xb3. When
        // hit_color is off, the default is used.
        int current = PixoClient.on("hit_color") ? (int) Math.round(255.0 * (1.0 - PixoClient.number("hit_color", "opacity") / 100.0)) << 24 | Colors.parse(PixoClient.text("hit_color", "color")) & 0xffffff : 0xb2ff0000;
        if (current == color) return;
        // The color is recorded before the null check. If the pixels are missing, this color isn't
        // retried until the settings change.
        color = current;
        NativeImage image = texture.getPixels();
        if (image == null) return;

        // Only rows 0 to 7 across 16 columns are overwritten before the upload.
        for (int y = 0; y < 8; y++) for (int x = 0; x < 16; x++) image.setPixel(x, y, current);
        texture.upload();
    }
}
