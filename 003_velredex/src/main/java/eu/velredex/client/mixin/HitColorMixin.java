/*
 * Rewrites the pixels of the class_1043 in field_21013 with a configurable tint each time
 * method_76037 runs. The pixels are written only when the computed color differs from the last one
 * written.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.textures.GpuTextureView;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4608.class)
public class HitColorMixin {
	@Shadow @Final private class_1043 field_21013;
	/**
	 * Holds the last color written. Because it starts at the default constant, nothing is
	 * rewritten while the option stays off.
	 */
	@Unique private int pixo$color = -1291911168;

	@Inject(method = "method_76037", at = @At("HEAD"))
	private void tint(CallbackInfoReturnable<GpuTextureView> info) {
		// Alpha is 255 times one minus the opacity percent, rounded, so opacity 25 gives 191. It
		// goes into the top byte, above the parsed color's low 24 bits.
		int color = PixoClient.on("hit_color") ? (((int) Math.round(255.0 * (1.0 - PixoClient.number("hit_color", "opacity") / 100.0)) << 24) | (Colors.parse(PixoClient.text("hit_color", "color")) & 0x00FFFFFF)) : -1291911168;
		if (color == pixo$color) return;
		pixo$color = color;
		class_1011 image = field_21013.method_4525();
		if (image == null) return;
		for (int y = 0;y < 8;y++) for (int x = 0;x < 16;x++) image.method_61941(x, y, color);
		field_21013.method_4524();
	}
}
