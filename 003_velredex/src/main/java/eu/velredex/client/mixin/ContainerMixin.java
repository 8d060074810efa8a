/*
 * Draws the PixelStyle brand after method_71085 of class_465 finishes, but only for class_481 or
 * class_490 instances, placing it from the shadowed fields field_2776, field_2800 and field_2792.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;

import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_465.class)
public class ContainerMixin {
	@Shadow protected int field_2776;
	@Shadow protected int field_2800;
	@Shadow protected int field_2792;
	@Shadow protected int field_2779;

	@Inject(method = "method_71085", at = @At("TAIL"))
	private void brand(class_332 g, int mx, int my, float tick, CallbackInfo ci) {
		boolean creative = (Object) this instanceof class_481;
		if (!creative && !((Object) this instanceof class_490)) return;
		// For class_481, top moves 28 up, so with field_2800 = 20 top = -8 and y = -30, which
		// sends it into the fallback below.
		int top = field_2800 - (creative ? 28 : 0);
		int y = top - 22;
		int x = field_2776 + field_2792 / 2;
		// The fallback places the brand to the left: with field_2776 = 60, x = max(40, 17) = 40,
		// and y = max(3, -8) = 3.
		if (y < 3) {
			x = Math.max(40, field_2776 - 43);
			y = Math.max(3, top);
		}
		// The push and pop keep any transform PixelStyle.brand applies out of later drawing.
		g.method_51448().pushMatrix();
		g.method_71048();
		PixelStyle.brand(g, x, y);
		g.method_51448().popMatrix();
	}
}
