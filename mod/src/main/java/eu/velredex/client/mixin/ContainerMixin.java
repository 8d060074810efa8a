/*
 * Draws the client brand mark on the survival and creative inventory screens once their contents
 * are drawn, placing it from the shadowed panel position and size; every other container screen
 * returns early.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public class ContainerMixin {
	@Shadow protected int leftPos;
	@Shadow protected int topPos;
	@Shadow protected int imageWidth;
	@Shadow protected int imageHeight;

	@Inject(method = "extractContents", at = @At("TAIL"))
	private void brand(GuiGraphicsExtractor g, int mx, int my, float tick, CallbackInfo ci) {
		boolean creative = (Object) this instanceof CreativeModeInventoryScreen;
		if (!creative && !((Object) this instanceof InventoryScreen)) return;
		// Creative tabs sit 28 pixels above the panel, so the anchor moves up first, and the brand
		// goes 22 pixels above that anchor.
		int top = topPos - (creative ? 28 : 0);
		int y = top - 22;
		int x = leftPos + imageWidth / 2;
		// With no room above (topPos 10 on a survival inventory gives y = -12), the mark moves
		// left of the panel, at least 40 pixels in and 3 down.
		if (y < 3) {
			x = Math.max(40, leftPos - 43);
			y = Math.max(3, top);
		}
		// Pushing and popping the pose keeps any transform the brand applies from reaching later
		// drawing.
		g.pose().pushMatrix();
		g.nextStratum();
		PixelStyle.brand(g, x, y);
		g.pose().popMatrix();
	}
}
