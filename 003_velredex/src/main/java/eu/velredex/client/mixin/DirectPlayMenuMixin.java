/*
 * Re-lays out class_420 as a centred panel under a PlayNavigation bar. Init repositions field_2463
 * and the buttons that already exist, and lets the navigation add its own buttons. The panel
 * bounds kept in the pixo$panel fields are reused by the render hook, which draws the themed
 * window and title before the base rendering. Mouse clicks go to the navigation first.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PlayNavigation;
import eu.velredex.client.ui.UiTheme;

import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_420;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_420.class)
public abstract class DirectPlayMenuMixin extends class_437 {
	@Shadow private class_342 field_2463;
	@Unique private PlayNavigation pixo$navigation;
	@Unique private int pixo$panelY, pixo$panelX, pixo$panelW;

	protected DirectPlayMenuMixin() { super(class_2561.method_43473()); }

	@Inject(method = "method_25426", at = @At("TAIL"))
	private void pixo$init(CallbackInfo ci) {
		// The buttons are captured before the navigation adds its own, so only the pre-existing
		// ones are repositioned.
		List<class_4185> buttons = method_25396().stream().filter(c -> c instanceof class_4185).map(c -> (class_4185) c).toList();
		method_37060(field_2463);
		pixo$navigation = new PlayNavigation(this, "direct", b -> method_37063(b));
		int top = pixo$navigation.position(field_22789);
		// With field_22789 = 400 and panelWidth above 320, panelW = 320 and panelX = (400 - 320) /
		// 2 = 40.
		pixo$panelW = Math.min(320, PlayNavigation.panelWidth(field_22789));
		pixo$panelX = (field_22789 - pixo$panelW) / 2;
		// Centres a 148-pixel block below top with at least a 4-pixel gap: top 30 and height 240
		// give 30 + 31 = 61.
		pixo$panelY = top + Math.max(4, (field_22790 - top - 148) / 2);
		field_2463.method_55444(pixo$panelW - 24, 22, pixo$panelX + 12, pixo$panelY + 43);
		for (int i = 0; i < buttons.size(); i++) {
			class_4185 button = buttons.get(i);
			// Buttons sit side by side, each (panelW - 30) / 2 wide; with panelW 320 they start at
			// panelX + 12 and panelX + 163.
			button.method_55444((pixo$panelW - 30) / 2, 22, pixo$panelX + 12 + i * (pixo$panelW - 18) / 2, pixo$panelY + 80);
		}
	}

	@Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
	private void pixo$render(class_332 g, int x, int y, float tick, CallbackInfo ci) {
		UiTheme.sync();
		UiTheme.window(g, pixo$panelX, pixo$panelY, pixo$panelW, 116);
		g.method_51433(field_22793, "Direct connect", pixo$panelX + 12, pixo$panelY + 13, UiTheme.dark() ? PixelStyle.WHITE : 0xff242424, UiTheme.dark());
		// This calls the class_437 method_25394 directly and then cancels, so the class_420 body
		// of method_25394 never runs.
		super.method_25394(g, x, y, tick);
		ci.cancel();
	}

	@Override
	public boolean method_25402(class_11909 event, boolean twice) {
		// A click the navigation handles returns true without reaching the screen's own widgets.
		if (pixo$navigation != null && pixo$navigation.mouseClicked(event, twice)) return true;
		return super.method_25402(event, twice);
	}
}
